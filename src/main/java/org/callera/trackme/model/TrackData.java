package org.callera.trackme.model;

import java.io.Serializable;

/**
 * One GPS fix of a track (or a status message), as LocationHandler broadcasts it.
 */
public class TrackData implements Serializable {

	private Track track;
	private int speed;
	private long timestamp;
	private double latitude;
	private double longitude;
	private double altitude;
	private float bearing;
	private long counter;
	private double distanceToPrev;
	private double distanceFromStart;
	private String errorMessage;

	public void setTrack(Track track) {
		this.track = track;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public double getDistanceToPrev() {
		return distanceToPrev;
	}

	public void setDistanceToPrev(double distanceToPrev) {
		this.distanceToPrev = distanceToPrev;
	}

	public double getDistanceFromStart() {
		return distanceFromStart;
	}

	public void setDistanceFromStart(double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
