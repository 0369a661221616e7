/*
 * Runs LoggingActivity for a new drivers' log entry. On creation it sends the start-tracking
 * action with the entry to the service; the stop button sends stop-tracking and opens the finish
 * dialog. Confirming the dialog stores the entry with its end counter, type, driver and end time,
 * and updates the log's current distance. It then saves the data file and returns to
 * TrackMeActivity on the logs tab.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Date;

import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.ui.logs.LoggingActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoggingActivityTest extends AppTestBase {

    @Test
    public void stopFinishesTheEntryAndOpensTheLogs() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ModelCache cache = ModelCache.getInstance(app);
        Track track = new Track();
        track.setId("t1");
        track.setFileName("trip.csv");
        track.setTimestamp(new Date());
        // The entry and the log come from the cache, so the Intent carries the data the app itself
        // would pass.
        DriversLogEntry entry = cache.createLogEntry("car-1", track);
        DriversLog log = cache.getDriversLog("car-1");
        LoggingActivity activity = Robolectric.buildActivity(LoggingActivity.class,
                parcelled(new Intent(app, LoggingActivity.class).putExtra("tm.extra.TRACK", track)
                        .putExtra("tm.extra.ENTRY", entry).putExtra("tm.extra.LOG", log))).setup().get();
        // The activity sends the start request on creation, before any click.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("tm.action.startTracking", start.getAction());
        assertEquals("t1", ((DriversLogEntry) start.getSerializableExtra("tm.extra.ENTRY")).getTrackId());

        activity.findViewById(R.id.startStopFAB).performClick();
        idle();
        assertEquals("tm.action.stopTracking", shadowOf(app).getNextStartedService().getAction());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.log_fdtv_distance)).setText("12345");
        ((Spinner) dialog.findViewById(R.id.log_fdsp_type)).setSelection(DriversLogEntry.LogType.BUSINESS.ordinal());
        ((Spinner) dialog.findViewById(R.id.log_fdsp_driver)).setSelection(1);
        // The data file is deleted before confirming, so finding it afterwards proves the confirm
        // saved it anew.
        File data = new File(app.getExternalFilesDir(null), "drivers_log_data.json");
        assertTrue(data.delete());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the entry, a copy from the Intent, is posted to the backend with its end time
        DriversLogEntry posted = cache.getLogEntries("car-1").get(0);
        // The dialog's values reach the stored entry: counter 12345, BUSINESS picked by its enum
        // ordinal (so the spinner's order follows the enum) and the driver at index 1.
        assertEquals(12345, posted.getEndCounter());
        assertEquals(DriversLogEntry.LogType.BUSINESS, posted.getLogType());
        assertEquals("Ben", posted.getDriver());
        assertNotNull(posted.getEndTime());
        // The log's current distance takes the entry's end counter.
        assertEquals(12345, cache.getDriversLog("car-1").getCurrentDistanceCount());
        assertTrue(data.exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackMeActivity.class.getName(), next.getComponent().getClassName());
        // The extra selects the logs tab of the bottom bar.
        assertEquals(R.id.navigation_logs, next.getIntExtra("tm.extra.NAV_MENU", 0));
        assertUpGoesTo(activity, TrackMeActivity.class);
    }
}
