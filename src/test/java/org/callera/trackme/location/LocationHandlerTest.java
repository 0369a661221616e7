/*
 * Starts TrackingService with a track and adaptive tracking on, then feeds GPS fixes through
 * Robolectric's shadow location manager. It checks the CSV lines written, the DATA broadcasts
 * sent, and that the GPS request interval grows with speed. It also checks that stopping removes
 * the request, broadcasts DATA_STOPPED and ignores later fixes. A second test checks that
 * distanceMeter gives great-circle metres.
 */
package org.callera.trackme.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.callera.trackme.AppTestBase;
import org.callera.trackme.TrackingService;
import org.callera.trackme.model.Track;
import org.callera.trackme.model.TrackData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationHandlerTest extends AppTestBase {

    /**
     * A field rather than a local, so the anonymous receiver can add to it; intents are kept in
     * the order they were delivered.
     */
    private final List<Intent> received = new ArrayList<>();

    @Test
    public void recordsAdaptsAndStops() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(receiver, new IntentFilter("tm.bc.DATA"));
        // One receiver for both actions, so data broadcasts and the stop broadcast land in the
        // same list and their order can be checked.
        lbm.registerReceiver(receiver, new IntentFilter("tm.bc.DATA_STOPPED"));
        Track track = new Track();
        track.setId("t1");
        track.setTag("car");
        track.setType("Business");
        track.setFileName("t1.csv");
        Intent start = new Intent(app, TrackingService.class).setAction("tm.action.startTracking")
                .putExtra("tm.extra.TRACK", track).putExtra("tm.extra.ADAPTIVE_TRACKING", true);
        // create() and then startCommand(flags 0, startId 1) run onCreate and onStartCommand with
        // the start intent.
        ServiceController<TrackingService> service =
                Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Before any fix there is exactly one GPS request, with a 1000 ms interval.
        assertEquals(1000, interval(gps));

        fix(gps, 1, 50.0, 10.4f);  // 37.44 km/h
        fix(gps, 2, 50.001, 16.9f); // 60.84 km/h, 0.001 degree north: about 111.19 m
        // After the 60.84 km/h fix there is still exactly one GPS request, now with a 3000 ms
        // interval.
        assertEquals(3000, interval(gps));

        // withIntent swaps in the stop action, and startId 2 delivers it to the same service
        // instance.
        service.withIntent(new Intent(start).setAction("tm.action.stopTracking")).startCommand(0, 2);
        fix(gps, 3, 50.002, 20f); // after the stop: neither written nor sent
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals("tm.bc.DATA_STOPPED", received.get(received.size() - 1).getAction());

        List<String> lines = Files.readAllLines(new File(app.getExternalFilesDir(null), "t1.csv").toPath());
        assertTrue(lines.get(0).startsWith("trackId,tag,type,timestamp,speed,lat,lon,"));
        // Three lines: the header plus the two fixes taken before the stop. The three broadcasts
        // are two DATA broadcasts plus DATA_STOPPED.
        assertEquals(3, lines.size());
        assertEquals(3, received.size());
        // Speed is stored as whole km/h and truncated: 37.44 becomes "37" and 60.84 becomes "60",
        // not 61.
        String[] speeds = {"37", "60"};
        for (int i = 0; i < 2; i++) {
            // Each data line has ten fields: track id, tag, type, timestamp, speed, latitude,
            // longitude, bearing, then distance to the previous point and distance from the start.
            String[] f = lines.get(i + 1).split(",");
            assertEquals(10, f.length);
            // Timestamps come from Location.setTime, second * 1000, so they are 1000 and 2000.
            assertEquals("t1,car,Business," + (i + 1) * 1000L + "," + speeds[i],
                    String.join(",", f[0], f[1], f[2], f[3], f[4]));
            assertEquals(50.0 + i * 0.001, Double.parseDouble(f[5]), 1e-9);
            assertEquals(11.0, Double.parseDouble(f[6]), 1e-9);
            assertEquals(90.0, Double.parseDouble(f[7]), 1e-9);
            // The first fix gives 0 for both distances. The second lies 0.001 degree north, about
            // 111.19 m away, and since it is the only step so far, the distance from the start
            // equals the distance to the previous point.
            assertEquals(i * 111.19, Double.parseDouble(f[8]), 0.6);
            assertEquals(i * 111.19, Double.parseDouble(f[9]), 0.6);

            // Broadcast i matches data line i + 1 exactly (delta 0), so the file and the broadcast
            // carry the same values.
            TrackData d = (TrackData) received.get(i).getSerializableExtra("tm.bc.DATA");
            assertEquals(f[3], String.valueOf(d.getTimestamp()));
            assertEquals(f[4], String.valueOf(d.getSpeed()));
            assertEquals(Double.parseDouble(f[5]), d.getLatitude(), 0);
            assertEquals(Double.parseDouble(f[6]), d.getLongitude(), 0);
            assertEquals(Double.parseDouble(f[8]), d.getDistanceToPrev(), 0);
            assertEquals(Double.parseDouble(f[9]), d.getDistanceFromStart(), 0);
        }
        lbm.unregisterReceiver(receiver);
    }

    @Test
    public void distanceMeterGivesGreatCircleMetres() {
        TrackData a = new TrackData();
        TrackData b = new TrackData();
        a.setLatitude(50.0);
        a.setLongitude(11.0);
        b.setLatitude(51.0);
        b.setLongitude(11.0);
        // One degree of latitude along a meridian is about 111,195 m; the check allows 0.5 %.
        assertEquals(111_195, LocationHandler.distanceMeter(a, b), 111_195 * 0.005);
    }

    /**
     * Also asserts that there is exactly one GPS request, so a leftover or duplicate request fails
     * the test.
     */
    private static long interval(ShadowLocationManager gps) {
        List<android.location.LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0).getIntervalMillis();
    }

    private static void fix(ShadowLocationManager gps, int second, double lat, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(second * 1000L);
        // Elapsed realtime advances 60 s per step (second * 60e9 ns), while wall-clock time
        // advances 1 s per step.
        l.setElapsedRealtimeNanos(second * 60_000_000_000L);
        l.setLatitude(lat);
        l.setLongitude(11.0);
        l.setSpeed(speed);
        l.setBearing(90f);
        gps.simulateLocation(l);
        idle();
    }
}
