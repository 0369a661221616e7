package org.callera.trackme.connection;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;

/**
 * REST client of the drivers' log backend. Every call answers null when the backend can't be
 * reached or refuses, so the cache falls back to its local file.
 */
public class BackendService extends ConnectionFacade {

    /** Entries come back with the dates as DriversLogEntrySerializer writes them */
    private static final Gson ENTRY_GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z").create();

    public BackendService(String url) {
        super(url);
    }

    public void setUrl(String url) {
        setConnectionURL(url);
    }

    public List<DriversLog> getDriversLogs() {
        DriversLog[] logs = sendGetRequest(DriversLog[].class, "/driverslogs", null);
        return logs == null ? null : Arrays.asList(logs);
    }

    public Integer getCurrentDistance(String logId) {
        return sendGetRequest(Integer.class, "/driverslogs/" + logId + "/distance", null);
    }

    public List<DriversLogEntry> getDriverLogEntries(String logId) {
        String json = sendSimpleGetRequest("/driverslogs/" + logId + "/entries");
        try {
            DriversLogEntry[] entries = ENTRY_GSON.fromJson(json, DriversLogEntry[].class);
            return entries == null ? null : Arrays.asList(entries);
        } catch (JsonParseException e) {
            Log.e("Connection", "getDriverLogEntries: Cannot parse the entries of log " + logId, e);
            return null;
        }
    }

    /**
     * @return the log as the backend has it after taking the entry, or null
     */
    public DriversLog createDriversLogEntry(DriversLogEntry entry) {
        try {
            return sendResultRequest(DriversLog.class, entry, ConnectionMethod.POST,
                    "/driverslogs/" + entry.getLogId() + "/entries", null);
        } catch (IllegalStateException e) {
            Log.e("Connection", "createDriversLogEntry: Error sending the entry", e);
            return null;
        }
    }

    @Override
    protected Map<String, String> getHeaderMap() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        return header;
    }
}
