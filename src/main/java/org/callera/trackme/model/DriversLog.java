package org.callera.trackme.model;

import java.io.Serializable;
import java.util.List;

/**
 * A car's logbook as the backend keeps it: the car, its number, its drivers and the current
 * distance counter in km.
 */
public class DriversLog implements Serializable {

	private String id;
	private String car;
	private String number;
	private List<String> drivers;
	private int currentDistanceCount;

	public String getId() {
		return id;
	}

	public String getCar() {
		return car;
	}

	public String getNumber() {
		return number;
	}

	public List<String> getDrivers() {
		return drivers;
	}

	public int getCurrentDistanceCount() {
		return currentDistanceCount;
	}

	public void setCurrentDistanceCount(int currentDistanceCount) {
		this.currentDistanceCount = currentDistanceCount;
	}
}
