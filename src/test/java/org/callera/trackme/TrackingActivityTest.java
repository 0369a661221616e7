/*
 * Robolectric tests of the two tracking screens, the root TrackingActivity and the one in
 * ui.track. They cover starting and stopping the recording service, where each screen leads on
 * stop, the back dialog, rotation and listening for location broadcasts. `startRecording` enables
 * GPS, builds the screen with a track extra and takes the startTracking intent it sent. It then
 * runs TrackingService with that intent, so the track's CSV file exists before the test goes on.
 * `stop` clicks the FAB and checks the stop intent, the next screen and the Up target.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.callera.trackme.model.Track;
import org.callera.trackme.model.TrackData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TrackingActivityTest extends AppTestBase {

    /**
     * JUnit makes a new test instance per test method, so each test starts with a fresh track.
     */
    private final Track track = new Track();

    /** Starts the screen with a track (recording starts at once) and runs the service it started. */
    private <A extends Activity> ActivityController<A> startRecording(Class<A> cls) {
        // GPS is enabled before the screen is built, so the screen can begin recording in setup.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        track.setId("t1");
        track.setName("Trip");
        track.setFileName("trip.csv");
        ActivityController<A> controller =
                Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("tm.extra.TRACK", track)).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("tm.action.startTracking", start.getAction());
        // The CSV check on the next line passes only after the service handles the start command.
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        assertTrue(new File(app.getExternalFilesDir(null), "trip.csv").exists());
        return controller;
    }

    private void stop(AppCompatActivity activity, Class<?> next) {
        activity.findViewById(R.id.startStopFAB).performClick();
        idle();
        // Stopping sends stopTracking; the root screen goes to MainActivity, the ui.track screen
        // to TrackMeActivity.
        assertEquals("tm.action.stopTracking", shadowOf(app).getNextStartedService().getAction());
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertUpGoesTo(activity, next);
    }

    private void broadcastFix(double latitude) {
        TrackData data = new TrackData();
        data.setLatitude(latitude);
        // The action and the extra key are the same string; the screens read the TrackData from
        // that extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("tm.bc.DATA").putExtra("tm.bc.DATA", data));
        idle();
    }

    private static String latitude(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tt_latitude)).getText().toString();
    }

    @Test
    public void trackScreenAsksOnBackAndStopsToTrackMe() {
        org.callera.trackme.ui.track.TrackingActivity activity =
                startRecording(org.callera.trackme.ui.track.TrackingActivity.class).get();
        activity.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.trackBackTitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        // Back only opens the confirm dialog and keeps the screen running, since it must not quit
        // a recording.
        assertFalse(activity.isFinishing());
        stop(activity, TrackMeActivity.class);
    }

    @Test
    public void rootScreenStopsToMain() {
        stop(startRecording(TrackingActivity.class).get(), MainActivity.class);
    }

    @Test
    public void aRotatedScreenGoesOnWithTheSameTrip() {
        for (Class<? extends AppCompatActivity> cls : List.of(TrackingActivity.class,
                org.callera.trackme.ui.track.TrackingActivity.class)) {
            ActivityController<? extends AppCompatActivity> controller = startRecording(cls);
            AppCompatActivity old = controller.get();
            // Recreating mimics a rotation; `old` keeps the destroyed instance to check it no
            // longer updates.
            controller.recreate();
            idle();
            // No service intent at all means the recreated screen neither stopped nor restarted
            // the recording.
            assertNull("the trip was stopped or started anew", shadowOf(app).getNextStartedService());
            broadcastFix(48.1);
            assertEquals("48.1", latitude(controller.get()));
            // The destroyed instance still shows "n/a", so only the new screen received the fix.
            assertEquals(app.getString(R.string.na), latitude(old));
            stop(controller.get(), cls == TrackingActivity.class ? MainActivity.class : TrackMeActivity.class);
        }
    }

    @Test
    public void aClosedScreenThatNeverRecordedListensNoLonger() {
        track.setName("Trip");
        ActivityController<TrackingActivity> controller = Robolectric.buildActivity(TrackingActivity.class,
                new Intent(app, TrackingActivity.class).putExtra("tm.extra.TRACK", track).putExtra("tm.extra.START", false)).setup();
        controller.pause().stop().destroy();
        broadcastFix(48.1);
        // The destroyed screen's label is unchanged, so its receiver is gone after destroy even
        // though it never recorded.
        assertEquals(app.getString(R.string.na), latitude(controller.get()));
    }
}
