package org.callera.trackme.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One trip in a driver's log: its track, time range, distance counters, driver, type, address and
 * comment.
 */
public class DriversLogEntry implements Serializable {

	/**
	 * The kind of a trip as a car's logbook records it.
	 */
	public enum LogType {
		NONE("None"),
		BUSINESS("Business"),
		COMMUTE("Commute"),
		PRIVATE("Private");

		private final String name;

		LogType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private String id;
	private String logId;
	private String trackId;
	private Date startTime;
	private Date endTime;
	private int startCounter;
	private int endCounter;
	private String comment;
	private String driver;
	private String address;
	private LogType logType = LogType.NONE;

	public void setId(String id) {
		this.id = id;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getStartCounter() {
		return startCounter;
	}

	public void setStartCounter(int startCounter) {
		this.startCounter = startCounter;
	}

	public int getEndCounter() {
		return endCounter;
	}

	public void setEndCounter(int endCounter) {
		this.endCounter = endCounter;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public LogType getLogType() {
		return logType;
	}

	public void setLogType(LogType logType) {
		this.logType = logType;
	}
}
