package org.callera.trackme.model;

import org.callera.trackme.model.DriversLogEntry.LogType;

/**
 * A user-defined label for trips, kept in the data file with the tracks.
 */
public class CustomTag {

	private String name;
	private String description;
	private String address;
	private boolean favorite;
	private LogType logType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public LogType getLogType() {
		return logType;
	}

	public void setLogType(LogType logType) {
		this.logType = logType;
	}
}
