/*
 * Holds drivers logs plus a map from log id to that log's entries, both of which Gson can write
 * and read back. getLogEntries(logId) accepts an id only if a matching log is in the list, and
 * creates an empty entry list for it on first use. getSortedEntries builds on that lookup.
 */
package org.callera.trackme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DriversLogContainer implements Serializable {

	private List<DriversLog> driversLog = new LinkedList<>();
	private Map<String,List<DriversLogEntry>> logEntries = new HashMap<>();
	
	public List<DriversLog> getDriversLog() {
		return driversLog;
	}
	
	public void setLogEntries(Map<String, List<DriversLogEntry>> logEntries) {
		this.logEntries = logEntries;
	}
	
	public Map<String, List<DriversLogEntry>> getLogEntries() {
		return logEntries;
	}
	
	/**
	 * Returns null when no listed log has this id. Otherwise a missing list is created and put
	 * into the map first, so entries the caller adds to the returned list stay in the container.
	 */
	public List<DriversLogEntry> getLogEntries(String logId) {
		DriversLog dLog = driversLog.stream()
				.filter(l -> l.getId().equals(logId))
				.findFirst()
				.orElse(null);
		if(dLog == null) {
			return null;
		}
		List<DriversLogEntry> entries = logEntries.get(logId);
		if(entries == null) {
			entries = new LinkedList<>();
			logEntries.put(logId, entries);
		}
		return entries;
	}
	
	public List<DriversLogEntry> getSortedEntries(String logId) {
		// Sorts a new list by end time, oldest first, and leaves the stored list in its own order.
		return getLogEntries(logId).stream().sorted((e1, e2) -> e1.getEndTime().compareTo(e2.getEndTime())).collect(Collectors.toList());
	}
	
}
