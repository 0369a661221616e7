/*
 * Checks ModelCache as returned by getInstance. Tracks and custom tags survive a reset, and
 * removeTrack deletes the track's CSV. Drivers' logs load from the backend, are written to
 * drivers_log_data.json, and are read back from it when the server is stopped. Broken or empty
 * files give an empty start, and createLogEntry and addLogEntry chain counters and post entries to
 * the backend.
 */
package org.callera.trackme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.callera.trackme.AppTestBase;
import org.callera.trackme.connection.BackendService;
import org.junit.Test;

public class ModelCacheTest extends AppTestBase {

    /**
     * resetCache() comes first so that each call gives a cache built anew, which is what lets the
     * tests see what survived on disk.
     */
    private ModelCache fresh() throws Exception {
        resetCache();
        return ModelCache.getInstance(app);
    }

    private File file(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private BackendService backend() {
        return new BackendService("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static DriversLogEntry finished(DriversLogEntry e, int end) {
        e.setStartTime(new Date());
        e.setEndTime(new Date());
        e.setEndCounter(end);
        return e;
    }

    @Test
    public void tracksAndTagsSurviveAndRemoveTrackDeletesCsv() throws Exception {
        ModelCache cache = fresh();
        Track track = new Track();
        track.setId("t1");
        track.setFileName("t1.csv");
        track.setTimestamp(new Date(1000));
        // The CSV must exist so that its deletion by removeTrack can be observed later.
        assertTrue(file("t1.csv").createNewFile());
        cache.addTrack(track);
        CustomTag tag = new CustomTag();
        tag.setName("office");
        tag.setFavorite(true);
        tag.setLogType(DriversLogEntry.LogType.BUSINESS);
        cache.addCustomTag(tag);

        // A new cache reads back the file name, the Date and the LogType enum exactly as they were
        // stored.
        cache = fresh();
        assertEquals("t1.csv", cache.getTrack(0).getFileName());
        assertEquals(new Date(1000), cache.getTrack(0).getTimestamp());
        assertEquals("office", cache.getCustomTag(0).getName());
        assertTrue(cache.getCustomTag(0).isFavorite());
        assertEquals(DriversLogEntry.LogType.BUSINESS, cache.getCustomTag(0).getLogType());

        assertEquals("t1", cache.removeTrack(0).getId());
        assertFalse(file("t1.csv").exists());
        // A third cache also sees no tracks, so the removal was persisted as well.
        assertTrue(fresh().getTracks().isEmpty());
    }

    @Test
    public void logsComeFromBackendAndFallBackToCachedFile() throws Exception {
        // The entry with end counter 12100 goes straight to the backend before the cache exists,
        // so the cache's log for car-1 shows 12100 and one entry, and the cache writes
        // drivers_log_data.json.
        backend().createDriversLogEntry(finished(entry("car-1"), 12100));
        ModelCache cache = fresh();
        assertEquals("VW Golf", cache.getDriversLog("car-1").getCar());
        assertEquals(12100, cache.getDriversLog("car-1").getCurrentDistanceCount());
        assertEquals(1, cache.getLogEntrySize("car-1"));
        assertTrue(file("drivers_log_data.json").exists());

        // With the server stopped, the new cache can only use drivers_log_data.json, and it yields
        // both logs with the same counter and entry count.
        server.stop(0);
        cache = fresh();
        assertEquals(2, cache.getDriversLogs().size());
        assertEquals("Opel Astra", cache.getDriversLog("car-2").getCar());
        assertEquals(12100, cache.getDriversLog("car-1").getCurrentDistanceCount());
        assertEquals(1, cache.getLogEntrySize("car-1"));
    }

    @Test
    public void brokenOrEmptyFilesStartEmptyAndTheBackendFillsTheLogs() throws Exception {
        // The track file is cut off mid-array and the log file is empty: tracks and tags start
        // empty, while the two logs still come from the backend, with no entries for car-1.
        Files.writeString(file("track_me_data.json").toPath(), "{\"tracks\":[");
        Files.writeString(file("drivers_log_data.json").toPath(), "");
        ModelCache cache = fresh();
        assertTrue(cache.getTracks().isEmpty());
        assertTrue(cache.getAllCustomTags().isEmpty());
        assertEquals(2, cache.getDriversLogs().size());
        assertEquals(0, cache.getLogEntrySize("car-1"));

        // A broken log file does not stop a new cache from getting car-2 from the backend.
        Files.writeString(file("drivers_log_data.json").toPath(), "{\"driversLog\":[");
        assertEquals("Opel Astra", fresh().getDriversLog("car-2").getCar());
    }

    @Test
    public void createAndAddLogEntry() throws Exception {
        ModelCache cache = fresh();
        // A null log id gives IllegalArgumentException, and an unknown id such as "car-9" gives
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> cache.createLogEntry(null, null));
        assertThrows(IllegalStateException.class, () -> cache.createLogEntry("car-9", null));

        backend().createDriversLogEntry(finished(entry("car-1"), 12500)); // counter moves on the backend only
        // The new entry starts and ends at the log's current counter, 12500, which the cache took
        // from the backend even though the cache never added that entry.
        DriversLogEntry first = cache.createLogEntry("car-1", null);
        assertEquals(12500, first.getStartCounter());
        assertEquals(12500, first.getEndCounter());

        cache.addLogEntry(finished(first, 12600));
        // After first is added with end 12600, the next created entry starts at 12600, the
        // previous entry's end.
        DriversLogEntry second = finished(cache.createLogEntry("car-1", null), 12700);
        assertEquals(12600, second.getStartCounter());
        cache.addLogEntry(second);
        // The newest entry is at index 0.
        assertSame(second, cache.getLogEntry("car-1", 0));
        assertSame(first, cache.getLogEntry("car-1", 1));
        assertEquals(12700, cache.getDriversLog("car-1").getCurrentDistanceCount());
        // The backend has three entries: the 12500 one posted directly plus the two added through
        // the cache, so addLogEntry also posts to the backend.
        assertEquals(3, backend().getDriverLogEntries("car-1").size());
    }

    private static DriversLogEntry entry(String logId) {
        DriversLogEntry e = new DriversLogEntry();
        e.setLogId(logId);
        return e;
    }
}
