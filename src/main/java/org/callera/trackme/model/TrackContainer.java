/*
 * Serializable holder for a list of drivers logs and a separate list of entries, with nothing
 * linking the two. Getters return the stored lists themselves, and setters replace them.
 */
package org.callera.trackme.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrackContainer implements Serializable {
	
	private List<DriversLog> logs = new ArrayList<>();
	private List<DriversLogEntry> logEntries = new ArrayList<>();

	public void setLogs(List<DriversLog> logs) {
		this.logs = logs;
	}
	
	public List<DriversLog> getLogs() {
		return logs;
	}
	public void setLogEntries(List<DriversLogEntry> logEntries) {
		this.logEntries = logEntries;
	}
	public List<DriversLogEntry> getLogEntries() {
		return logEntries;
	}
	
}
