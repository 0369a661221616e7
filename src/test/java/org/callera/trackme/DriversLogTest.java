/*
 * Drives the drivers' log screens of TrackMeActivity end to end against the test backend. Entries
 * are posted over HTTP as another device would, the logs tab is opened, and rows, dialogs and the
 * map detail are checked. Trips are recorded by clicking the add button, running the started
 * TrackingService by hand and feeding GPS fixes to the shadowed LocationManager; the finish dialog
 * is then filled and confirmed. Results are read back from the backend and from
 * drivers_log_data.json in the external files dir. Each helper idles the main looper after a
 * click, so the UI reflects it before the next assertion.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DriversLogTest extends AppTestBase {

    /** Talks to the StubServer directly, as another device of the backend would. */
    private String http(String method, String path, String body) throws Exception {
        // The port comes from the inherited server field, so the URL only works while that server
        // is running.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
                + server.getAddress().getPort() + path).openConnection();
        con.setRequestMethod(method);
        // Only a non-null body turns on output, and setDoOutput must come before getOutputStream;
        // a GET passes null, so no body is sent.
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so a failed call fails the test
        // instead of returning a body; try-with-resources closes the stream.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Shorthand that posts an entry of log type COMMUTE.
     */
    private void postEntry(String logId, String trackId, int start, int end, String driver) throws Exception {
        postEntry(logId, trackId, start, end, driver, "COMMUTE");
    }

    private void postEntry(String logId, String trackId, int start, int end, String driver, String type) throws Exception {
        // String.format puts the arguments into the JSON unescaped. Start and end are the odometer
        // readings, while the times, comment and address are fixed.
        http("POST", "/driverslogs/" + logId + "/entries", String.format("{\"logId\":\"%s\",\"trackId\":\"%s\","
                + "\"startTime\":\"2024-05-01T08:00:00Z+0000\",\"endTime\":\"2024-05-01T09:00:00Z+0000\","
                + "\"startCounter\":%d,\"endCounter\":%d,\"driver\":\"%s\",\"logType\":\"%s\","
                + "\"comment\":\"client\",\"address\":\"Main St\"}", logId, trackId, start, end, driver, type));
    }

    private static TrackMeActivity openLogs() {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        idle();
        // The second idle lets the navigation to the logs fragment and its list settle before the
        // caller looks at rows.
        activity.findViewById(R.id.navigation_logs).performClick();
        idle();
        return activity;
    }

    private static View row(TrackMeActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.log_list);
        // The position must already be laid out, or the view holder lookup gives null and this
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void fix(LocationManager manager, double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(lat);
        // Only latitude varies between calls, with longitude, speed and bearing fixed, so the
        // distance between two fixes runs purely north to south.
        location.setLongitude(11.0);
        location.setSpeed(20f);
        location.setBearing(0f);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Starts logging a trip of the current car and runs the service that this starts. */
    private void startTrip(TrackMeActivity activity) {
        activity.findViewById(R.id.add_log).performClick();
        idle();
        // Robolectric records a started service but does not run it. The Intent the click queued
        // is taken off the queue and used to create the service and deliver its first start
        // command.
        Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Stops the trip and returns the finish dialog that opens. */
    private static AlertDialog stopTrip(TrackMeActivity activity) {
        activity.findViewById(R.id.startStopFAB).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void carChooserShowsTheChosenCarsEntries() throws Exception {
        postEntry("car-2", "trk-8", 54300, 54321, "Clara", "NONE");
        postEntry("car-2", "trk-9", 54321, 54400, "Clara");
        TrackMeActivity activity = openLogs();
        Spinner cars = activity.findViewById(R.id.log_car);
        // The chooser lists both cars. The first car has no entries, so the list stays empty until
        // the second car is picked.
        assertEquals(2, cars.getCount());
        assertEquals("VW Golf", cars.getItemAtPosition(0));
        assertEquals("Opel Astra", cars.getItemAtPosition(1));
        RecyclerView list = activity.findViewById(R.id.log_list);
        assertEquals(0, list.getAdapter().getItemCount());

        cars.setSelection(1);
        idle();
        // Both entries posted for car-2 appear, the one posted last at position 0. Its row shows
        // the end counter and the distance 54400 - 54321 = 79 km.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Clara", text(row(activity, 0), R.id.log_driver));
        assertEquals("54400 (79 km)", text(row(activity, 0), R.id.log_distance));
        assertEquals("Commute", text(row(activity, 0), R.id.log_type));

        // a row bound again, as when it is recycled, shows no type for an entry of type NONE
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        // Position 1 is the first posted entry: 54321 - 54300 = 21 km. Its type is NONE, so the
        // Commute text left in the row by the earlier bind has to be cleared rather than kept.
        assertEquals("54321 (21 km)", text(row(activity, 0), R.id.log_distance));
        assertEquals("", text(row(activity, 0), R.id.log_type));
    }

    @Test
    public void logsATripWithItsKilometres() throws Exception {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackMeActivity activity = openLogs();
        startTrip(activity);
        fix(manager, 50.0, 1_000);
        fix(manager, 50.03, 60_000); // about 3.3 km north
        // 0.03 degrees of latitude are about 3.3 km. Added to the car's counter of 12000, the live
        // counter shows 12003, counting whole kilometres.
        assertEquals("12003", text(activity.getWindow().getDecorView(), R.id.tt_counter));

        AlertDialog dialog = stopTrip(activity);
        // The finish dialog's counter field is prefilled with that live counter.
        assertEquals("12003", ((EditText) dialog.findViewById(R.id.log_fdtv_distance)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.log_fdsp_driver)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The backend's distance for car-1 is now the trip's end counter.
        assertEquals("12003", http("GET", "/driverslogs/car-1/distance", null));
        assertTrue(http("GET", "/driverslogs/car-1/entries", null).contains("\"driver\":\"Ben\""));
        File saved = new File(app.getExternalFilesDir(null), "drivers_log_data.json");
        assertTrue(Files.readString(saved.toPath()).contains("\"driver\":\"Ben\""));
        assertEquals("Ben", text(row(activity, 0), R.id.log_driver));
        // The row shows the end counter and end minus start: 12003 - 12000 = 3 km.
        assertEquals("12003 (3 km)", text(row(activity, 0), R.id.log_distance));
    }

    @Test
    public void anEmptyCounterKeepsTheCurrentOne() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackMeActivity activity = openLogs();
        startTrip(activity);
        AlertDialog dialog = stopTrip(activity);
        ((EditText) dialog.findViewById(R.id.log_fdtv_distance)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // An emptied counter field leaves car-1's distance at its current 12000 instead of failing
        // or writing zero, and the entry spans 0 km.
        assertEquals("12000", http("GET", "/driverslogs/car-1/distance", null));
        assertEquals("12000 (0 km)", text(row(activity, 0), R.id.log_distance));
    }

    @Test
    public void longPressShowsTheEntryAndItsTripOnTheMap() throws Exception {
        // The two CSV rows of trk-1 become the two points of the trip's line on the detail map.
        // The file is linked through the Track added to the cache below, which names it.
        Files.writeString(new File(app.getExternalFilesDir(null), "trip.csv").toPath(),
                "trackId,tag,type,timestamp,speed,lat,lon,bear,dist2prev,dist\n"
                        + "trk-1,,car,1,36,50.0,11.0,0.0,0.0,0.0\ntrk-1,,car,2,36,50.1,11.1,0.0,9.0,9.0\n");
        Track track = new Track();
        track.setId("trk-1");
        track.setFileName("trip.csv");
        postEntry("car-1", "trk-1", 12000, 12042, "Anna");
        ModelCache.getInstance(app).addTrack(track);
        TrackMeActivity activity = openLogs();
        // A long press on the row opens the entry's detail view inside the same activity.
        row(activity, 0).performLongClick();
        idle();

        View root = activity.getWindow().getDecorView();
        assertEquals("VW Golf (J-TM 101)", text(root, R.id.logDetailCar));
        assertEquals("Anna", text(root, R.id.logDetailDriver));
        assertEquals("Commute", text(root, R.id.logDetailType));
        // The distance line joins the start and end counters and adds the 42 km difference.
        assertEquals("12000 - 12042(42 km)", text(root, R.id.logDetailDistance));
        assertEquals("client", text(root, R.id.logDetailComment));
        assertEquals("Main St", text(root, R.id.logDetailAddress));
        MapView map = activity.findViewById(R.id.log_detail_map);
        // The first overlay is the trip's line, with one point per CSV row.
        assertEquals(2, ((Polyline) map.getOverlays().get(0)).getActualPoints().size());
    }
}
