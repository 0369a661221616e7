package org.callera.trackme.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.connection.BackendService;

public class ModelCache implements SharedPreferences.OnSharedPreferenceChangeListener, TrackMeConstants {
	
	private static String DATA_FILE = "track_me_data.json";
	private static String LOG_DATA_FILE = "drivers_log_data.json";
	
	
	private static ModelCache INSTANCE = null; 
	
	private final SharedPreferences sharedPreferences;
	private final File dataDir;
	private String tag;
	private BackendService backend;
	private DriversLogContainer logContainer;
	private DataContainer dataContainer;
	private DriversLog currentLog;
	
	
	
	/**
	 * Only the first call uses the context: it builds the cache and loads from disk and backend,
	 * so it can block.
	 */
	public static ModelCache getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new ModelCache(context);
			INSTANCE.initialize();
		}
		return INSTANCE;
	}
	
	private ModelCache(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Builds the backend before anything is loaded; the listener afterwards keeps its URL in
		// step with the preferences.
		updatePreferences(sharedPreferences);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		this.dataDir = context.getExternalFilesDir(null);
	}
	
	public void initialize() {
		/* Initialize all data */
		
		/* First load the local data */
		try {
			initializeTrackData();
		}catch (Exception e) {
			Log.e("TM", String.format("[%s] Error loading track data file", DATA_FILE));
		}
		// An empty, broken or unreadable file leaves no container: tracks and tags start empty.
		if(dataContainer == null) {
			dataContainer = new DataContainer();
		}
		// Track data and log data load separately, so a broken track file doesn't stop the logs
		// loading.
		try {
			initializeDriversLog();
			// Restored only after the logs are loaded; an id no longer in the list leaves
			// currentLog null.
			String currentLogId = sharedPreferences.getString(PREF_KEY_CURRENT_LOG, null);
			if(currentLogId != null) {
				currentLog = getDriversLog(currentLogId);
			}
		} catch (Exception e) {
			Log.e("TM", String.format("[%s] Error loading drivers log file", LOG_DATA_FILE));
		}
	}
	
	/**
	 * Reads the backend url and the tag from the preferences
	 * @param sharedPreferences the preferences to read from
	 */
	public void updatePreferences(SharedPreferences sharedPreferences) {
		String host = sharedPreferences.getString(PREF_KEY_HOST, "backend.example/trackme");
		String protocol = sharedPreferences.getString(PREF_KEY_PROTOCOL, PREF_DEFAULT_PROTOCOL);
		// Protocol and host are joined with "://"; the host may carry a path.
		String urlString = String.format("%s://%s", protocol, host);
		/* Create the backend service once, afterwards only update its url */
		if(backend == null) {
			backend = new BackendService(urlString);
		} else {
			backend.setUrl(urlString);
		}
		tag = sharedPreferences.getString(PREF_KEY_TAG, PREF_DEFAULT_TAG);
	}

	private void initializeDriversLog() throws IOException {
		/* Load the local file, if it exists */
		File tmdf = new File(dataDir, LOG_DATA_FILE);
		/* If we need to update our local log data, this boolean is set to true */
		boolean doSave = false;
		// The local file comes first so the cached logs are still there when the backend is
		// unreachable.
		if(tmdf.exists()) {
			try(Reader reader = Files.newBufferedReader(tmdf.toPath(),StandardCharsets.UTF_8)) {
				Gson gson = new Gson();
				logContainer = gson.fromJson(reader, DriversLogContainer.class);
			} catch (JsonParseException e) {
				Log.e("TM", String.format("[%s] Cannot parse drivers log file", LOG_DATA_FILE));
			}
		} else {
			logContainer = new DriversLogContainer();
			doSave = true;
		}
		// An empty or broken file gives no container: the logs start empty and the backend fills
		// them.
		if(logContainer == null) {
			logContainer = new DriversLogContainer();
		}
		/* Load all driver logs */
		List<DriversLog> driversLogs = backend.getDriversLogs();
		// Backend logs replace the cached list wholesale; a null result keeps the cached logs and
		// skips the entry refresh.
		if(driversLogs != null) {
			logContainer.getDriversLog().clear();
			logContainer.getDriversLog().addAll(driversLogs);
			doSave = true;

			/* Load all log entries for each log */
			driversLogs.stream()
			.map(DriversLog::getId)
			.forEach(this::getLogEntries);
		} else {
			Log.e("TM", "Error loading driver logs");
		}

		
		// Saves when the file was missing or fresh backend data arrived.
		if(doSave) {
			updateLogData();
		}
	}
	

	
	public DriversLog getCurrentLog() {
		return currentLog;
	}
	
	public void updateCurrentLog(DriversLog log) {
		if(log != null) {
			// commit() writes synchronously, so the id is stored before the entries are refreshed.
			// A null log is ignored.
			sharedPreferences.edit().putString(PREF_KEY_CURRENT_LOG, log.getId()).commit();
			currentLog = log;
			getLogEntries(log.getId());
		}
	}
	
	public List<DriversLog> getDriversLogs() {
		// Never null, so callers can stream the result.
		return logContainer.getDriversLog() == null ? Collections.emptyList() : logContainer.getDriversLog();
	}
	
	/**
	 * logId must not be null. Returns null when no log has that id.
	 */
	public DriversLog getDriversLog(String logId) {
		return getDriversLogs().stream()
				.filter(dl -> logId.equals(dl.getId()))
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * Reloads the current distance count fo the driver and sets it in the 
	 * {@link DriversLog#setCurrentDistanceCount} value.
	 * If there is no log with the given logId, this method will return <code>null</code>
	 * @param logId The id of the driver's log
	 * @return the {@link DriversLog} or <code>null</code>
	 */
	public DriversLog reloadDistanceCounter(String logId) {
		Integer counter = backend.getCurrentDistance(logId);
		DriversLog log = getDriversLog(logId);
		// Only a positive counter replaces the stored count; null or 0 from the backend keeps the
		// old value.
		if(log != null && counter != null && counter > 0) {
			/* Update the local log value */
			log.setCurrentDistanceCount(counter);
			/* And update the log data file */
			saveLogData();
		}
		// Still returned when the count wasn't updated; null only when the log is unknown.
		return log;
	}

	/**
	 * Creates a new Entry for the log with the given id in the context of the given track
	 * @param logId The id of the driver's log
	 * @param track The track the entry is in of
	 * @return The prepared entry
	 */
	public DriversLogEntry createLogEntry(String logId, Track track) {
		if(logId == null) {
			throw new IllegalArgumentException("DriverLog must not be null");
		}
		/* First reload the counter */
		DriversLog log = reloadDistanceCounter(logId);
		if(log == null) {
			throw new IllegalStateException("Didn't found a driversLog for the given log id");
		}
		/* Now create the new Entry */
		DriversLogEntry entry = new DriversLogEntry();
		entry.setLogId(logId);
		// Start and end counters both take the current count, so a new entry begins with zero
		// distance.
		entry.setStartCounter(log.getCurrentDistanceCount());
		entry.setEndCounter(log.getCurrentDistanceCount());
		// Without a track the entry gets no id, track id or start time.
		if(track != null) {
			entry.setTrackId(track.getId());
			entry.setId(track.getId());
			entry.setStartTime(track.getTimestamp());
		}
		return entry;
	}
	
	/**
	 * Position indexes the cached list for the log. A negative or out-of-range position gives
	 * null.
	 */
	public DriversLogEntry getLogEntry(String logId, int position) {
		if(logId == null || position < 0) {
			return null;
		}
		synchronized (logContainer) {
			List<DriversLogEntry> entries = logContainer.getLogEntries(logId);
			if(entries != null && entries.size() > position) {
				return entries.get(position);
			}
			return null;
		}
	}
	
	public int getLogEntrySize(String logId) {
		synchronized (logContainer) {
			List<DriversLogEntry> entries = logContainer.getLogEntries(logId);
			// Unknown logs count as 0 entries.
			return entries == null ? 0 : entries.size();
		}
	}
	
	
	public void addLogEntry(DriversLogEntry entry) {
		if(entry == null) {
			Log.e("TM", "Cannot add a null DriverLogEntry");
			return;
		}
		// The backend is called first; the local cache changes only after the server accepted the
		// entry.
		DriversLog log = backend.createDriversLogEntry(entry);
		if(log == null) {
			Log.e("TM", "Creating a drivers log was not successful");
			return;
		}
		
		/* And now hand the entry to the model */
		synchronized (logContainer) {
			DriversLog current = logContainer.getDriversLog().stream().filter(l -> l.getId().equals(log.getId())).findFirst().orElse(null);
			// The returned log updates the known log's distance count, or is added when the id is
			// new.
			if(current != null) {
				/* Update the log value */
				current.setCurrentDistanceCount(log.getCurrentDistanceCount());
			} else {
				logContainer.getDriversLog().add(log);
			}
			
			/* Add the entry at the beginning of the list */
			logContainer.getLogEntries(entry.getLogId()).add(0, entry);
		}
		
		// Saved after leaving the lock, since updateLogData takes the same lock itself.
		updateLogData();
	}
	
	public List<DriversLogEntry> getLogEntries(String logId) {
		/* Load latest Entries from server */
		List<DriversLogEntry> entries = backend.getDriverLogEntries(logId);
		// A null or empty server result falls back to the cache, so it never clears cached
		// entries.
		if(entries == null || entries.size() <= 0) {
			return logContainer.getLogEntries(logId);
		} 
		/* Now update the cache and return the new entries */
		List<DriversLogEntry> current = logContainer.getLogEntries().get(logId);
		if(current == null) {
			current = new LinkedList<>(entries);
			logContainer.getLogEntries().put(logId, current);
			updateLogData();
		} else {
			// Refills the existing list in place under the lock, so the list object is kept and
			// readers never see it half filled.
			synchronized (logContainer) {
				current.clear();
				current.addAll(entries);
			}
			updateLogData();
		}
		return current;
	}
	
	
	public String getTag() {
		return tag;
	}
	
	public List<Track> getTracks() {
		synchronized (dataContainer) {
			return dataContainer.getTracks();
		}
	}
	

	public Track removeTrack(int position) {
		synchronized (dataContainer) {
			Track toRemove = dataContainer.getTracks().remove(position);
			// Besides the entry, the track's file in the data directory is deleted.
			if(toRemove != null && toRemove.getFileName() != null) {
				/* Also remove the file */
				File csvFile = new File(dataDir, toRemove.getFileName());
				if(csvFile.exists()) {
					csvFile.delete();
				}
				
				updateData();
			}
			return toRemove;
		}
	}
	
	public Track getTrack(int position) {
		synchronized (dataContainer) {
			return dataContainer.getTracks().get(position);
		}
	}
	
	public void addTrack(Track track) {
		synchronized (dataContainer) {
			dataContainer.getTracks().add(track);
		}
		updateData();
	}
	
	/**
	 * Returns the list of all custom tags
	 * @return A list of all custom tags
	 */
	public List<CustomTag> getAllCustomTags() {
		synchronized (dataContainer) {
			return dataContainer.getCustomTags();
		}
	}
	
	public CustomTag getCustomTag(int position) {
		// An out-of-range position is logged and gives null instead of throwing.
		if(position < 0 || position >= dataContainer.getCustomTags().size()) {
			Log.e("TM", "The requested CustomTag position "+position+" is not valid for size "+dataContainer.getCustomTags().size());
			return null;
		}
		synchronized (dataContainer) {
			return dataContainer.getCustomTags().get(position);
		}
	}
	
	public void addCustomTag(CustomTag tag) {
		if(tag == null) {
			Log.e("TM", "Cannot add a null CustomTag to the preferences");
			return;
		}
		synchronized (dataContainer) {
			dataContainer.getCustomTags().add(tag);
		}
		updateData();
	}
	
	public void saveData() {
		updateData();
	}

	public void saveLogData() {
		updateLogData();
	}
	
	public void removeCustomTag(CustomTag tag) {
		if(tag == null) {
			Log.e("TM", "Cannot remove a null CustomTag from the preferences");
			return;
		}
		synchronized (dataContainer) {
			dataContainer.getCustomTags().remove(tag);
		}
		updateData();
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Every key change re-reads host, protocol and tag; the key is ignored.
		updatePreferences(sharedPreferences);		
	}
	
	private void initializeTrackData() throws IOException {
		/* Load the local file, if it exists */
		File tmdf = new File(dataDir, DATA_FILE);
		if(tmdf.exists()) {
			try(Reader reader = Files.newBufferedReader(tmdf.toPath(),StandardCharsets.UTF_8)) {
				Gson gson = new Gson();
				dataContainer = gson.fromJson(reader, DataContainer.class);
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown so initialize logs the failure.
				throw e;
			}
		} else {
			/* No local file yet, start with an empty container */
			dataContainer = new DataContainer();
		}
	}
	
	private void updateData() {
		/* Gson to string and save it */
		try {
			File tmdf = new File(dataDir, DATA_FILE);
			try(Writer writer = Files.newBufferedWriter(tmdf.toPath(),StandardCharsets.UTF_8)) {
				Gson gson = new Gson();
				// The lock is held while writing, so the tracks can't change halfway through.
				// Errors are only logged; memory keeps the data.
				synchronized (dataContainer) {
					gson.toJson(dataContainer, writer);
				}
			} 
		} catch (Exception e) {
			Log.e("TM", String.format("[%s] Error updating", DATA_FILE));
		}
	}
	
	private void updateLogData() {
		/* Gson to string and save it */
		try {
			File tmdf = new File(dataDir, LOG_DATA_FILE);
			try(Writer writer = Files.newBufferedWriter(tmdf.toPath(),StandardCharsets.UTF_8)) {
				Gson gson = new Gson();
				// The whole file is rewritten under the lock; a failed write is only logged.
				synchronized (logContainer) {
					gson.toJson(logContainer, writer);
				}
			} 
		} catch (Exception e) {
			Log.e("TM", String.format("[%s] Error updating log data", LOG_DATA_FILE));
		}
	}

}
