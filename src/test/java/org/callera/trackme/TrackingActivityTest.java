package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.callera.trackme.model.Track;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TrackingActivityTest extends AppTestBase {

    /** Starts the screen with a track (recording starts at once) and runs the service it started. */
    private <A extends Activity> A startRecording(Class<A> cls) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Track track = new Track();
        track.setId("t1");
        track.setName("Trip");
        track.setFileName("trip.csv");
        A activity = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("tm.extra.TRACK", track)).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("tm.action.startTracking", start.getAction());
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        assertTrue(new File(app.getExternalFilesDir(null), "trip.csv").exists());
        return activity;
    }

    private void stop(AppCompatActivity activity, Class<?> next) {
        activity.findViewById(R.id.startStopFAB).performClick();
        idle();
        assertEquals("tm.action.stopTracking", shadowOf(app).getNextStartedService().getAction());
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertUpGoesTo(activity, next);
    }

    @Test
    public void trackScreenAsksOnBackAndStopsToTrackMe() {
        org.callera.trackme.ui.track.TrackingActivity activity =
                startRecording(org.callera.trackme.ui.track.TrackingActivity.class);
        activity.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.trackBackTitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertFalse(activity.isFinishing());
        stop(activity, TrackMeActivity.class);
    }

    @Test
    public void rootScreenStopsToMain() {
        stop(startRecording(TrackingActivity.class), MainActivity.class);
    }
}
