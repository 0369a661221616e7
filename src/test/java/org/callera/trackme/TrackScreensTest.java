/*
 * Drives the fragment screens of TrackMeActivity under Robolectric. It covers the new-track
 * dialog, recording through TrackingService with simulated GPS fixes, the GPS-off and
 * back-while-recording paths, swipe removal with UNDO, and the details screen with its speed
 * diagram. Shared state lives in the ModelCache singleton and the activity-scoped
 * TrackMeViewModel. Tests fill these around the start and read results from them, from the
 * navigation controller and from files in the external files dir. Robolectric only records started
 * services, so a test that needs the service running builds it from the captured Intent and
 * delivers start commands by hand.
 */
package org.callera.trackme;

import static org.callera.trackme.TrackMeActivityTest.navController;
import static org.callera.trackme.TrackMeActivityTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.callera.trackme.diagram.DataPoint;
import org.callera.trackme.diagram.DiagramWebInterface;
import org.callera.trackme.model.CustomTag;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.ui.track.TrackDetailFragment;
import org.callera.trackme.ui.track.TrackFragmentDirections;
import org.callera.trackme.ui.track.TrackingFragment;
import org.callera.trackme.view.TrackMeViewModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The fragment screens hosted by TrackMeActivity: a new track, recording it,
 * removing one by a swipe (with UNDO) and a track's details with the speed diagram.
 */
public class TrackScreensTest extends AppTestBase {

    /**
     * The first line of every CSV the service writes, and the header writeCsv puts above its rows.
     */
    private static final String CSV_HEADER = "trackId,tag,type,timestamp,speed,lat,lon,bear,dist";

    // ---- new track ----------------------------------------------------------------------------

    @Test
    public void addButtonOpensTheTrackDialogAndOkStoresTheTrackAndOpensTracking() throws Exception {
        CustomTag work = new CustomTag();
        work.setName("work");
        // Added before the start, so the track dialog's tag spinner has an entry to preselect.
        ModelCache.getInstance(app).addCustomTag(work);
        // GPS is on because the checked start box starts recording as soon as the dialog closes.
        gps(true);
        TrackMeActivity activity = start();

        activity.findViewById(R.id.add_track).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no track dialog", dialog);
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.track_dtv_name);
        EditText fileName = dialog.findViewById(R.id.log_dtv_distance);
        Spinner customTag = dialog.findViewById(R.id.log_dsp_customTag);
        CheckBox startNow = dialog.findViewById(R.id.track_dc_start);
        // prefilled: a dated name and that name as CSV file name; the custom tags to choose from
        assertFalse(name.getText().toString().isEmpty());
        assertEquals(name.getText() + ".csv", fileName.getText().toString());
        assertEquals("work", customTag.getSelectedItem());
        // The start box is off by default, so it is checked here to test the immediate start.
        assertFalse(startNow.isChecked());

        name.setText("Trip to work");
        fileName.setText("trip.csv");
        startNow.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        List<Track> tracks = ModelCache.getInstance(app).getTracks();
        // The cache held no tracks before, so the new one is the only entry.
        assertEquals(1, tracks.size());
        Track track = tracks.get(0);
        assertEquals("Trip to work", track.getName());
        assertEquals("trip.csv", track.getFileName());
        assertEquals("work", track.getTag());
        // The dialog does not set the type, yet the track comes out with type car.
        assertEquals("car", track.getType());
        assertNotNull(track.getId());
        // The track is given an id and a timestamp when it is created.
        assertNotNull(track.getTimestamp());

        // TrackingFragment shows the new track and, as asked, records it at once
        assertEquals(R.id.navigation_tracking, navController(activity).getCurrentDestination().getId());
        assertTrue(shownFragment(activity) instanceof TrackingFragment);
        assertEquals("Trip to work", text(activity, R.id.tt_name));
        assertEquals("trip.csv", text(activity, R.id.tt_fileName));
        // The tracking screen joins type and tag with a comma and a space, unlike the details
        // screen's car,leisure.
        assertEquals("car, work", text(activity, R.id.tt_tag));
        // A start request for the service shows the checked box took effect without a click on the
        // start button.
        assertEquals(TrackMeConstants.START_SERVICE_ACTION, shadowOf(app).getNextStartedService().getAction());

        // stored in track_me_data.json in the external files dir: a fresh cache reads it back
        File json = new File(app.getExternalFilesDir(null), "track_me_data.json");
        assertTrue(json.exists());
        assertTrue(Files.readString(json.toPath()).contains("Trip to work"));
        // After the reset, getInstance has to read the track back from the JSON file, with the
        // same id and file name.
        resetCache();
        List<Track> reloaded = ModelCache.getInstance(app).getTracks();
        assertEquals(1, reloaded.size());
        assertEquals(track.getId(), reloaded.get(0).getId());
        assertEquals("trip.csv", reloaded.get(0).getFileName());
    }

    // ---- record -------------------------------------------------------------------------------

    @Test
    public void startStopRecordsGpsFixesThroughTheForegroundService() throws Exception {
        LocationManager locationManager = gps(true);
        Track track = storedTrack("Commute", "commute.csv", null);
        TrackMeActivity activity = start();
        openTracking(activity, track);
        TrackMeViewModel viewModel = viewModel(activity);
        View startStop = activity.findViewById(R.id.startStopFAB);
        // Before any fix, the latitude field shows the not-available text.
        assertEquals(getString(R.string.na), text(activity, R.id.tt_latitude));

        startStop.performClick();
        idle();

        // getNextStartedService takes the start click's request off the queue, so the later stop
        // request is the next one read.
        Intent startIntent = shadowOf(app).getNextStartedService();
        assertNotNull("TrackingService was not started", startIntent);
        assertEquals(TrackingService.class.getName(), startIntent.getComponent().getClassName());
        assertEquals(TrackMeConstants.START_SERVICE_ACTION, startIntent.getAction());
        assertEquals("commute.csv", ((Track) startIntent.getSerializableExtra(TrackMeConstants.EXTRA_TRACK)).getFileName());
        // The view model marks the service as running as soon as the start request is sent.
        assertTrue(viewModel.isServiceRunning());

        // the service goes to the foreground with its notification, which opens TrackMeActivity
        ServiceController<TrackingService> service =
                Robolectric.buildService(TrackingService.class, startIntent).create().startCommand(0, 1);
        ShadowService shadowService = shadowOf(service.get());
        Notification notification = shadowService.getLastForegroundNotification();
        assertNotNull("not in the foreground", notification);
        // The notification has id 1 and the service's own channel, and tapping it reopens
        // TrackMeActivity.
        assertEquals(1, shadowService.getLastForegroundNotificationId());
        assertEquals(TrackingService.CHANNEL_ID, notification.getChannelId());
        assertEquals(TrackMeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        File csv = new File(app.getExternalFilesDir(null), "commute.csv");
        // The CSV file already exists before any fix arrives.
        assertTrue(csv.exists());

        // one GPS fix: a CSV row and the live fields
        long time = 1_700_000_000_000L;
        // The 10 m/s fix is written as speed 36 (10 × 3.6 km/h). The empty second column is the
        // track's blank tag, and the last two columns are 0.0 for the first fix.
        shadowOf(locationManager).simulateLocation(fix(48.137, 11.575, 90f, 10f, time));
        idle();

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(CSV_HEADER, lines.get(0));
        // Header plus one data row.
        assertEquals(2, lines.size());
        assertEquals(track.getId() + ",,car," + time + ",36,48.137,11.575,90.0,0.0,0.0", lines.get(1));
        assertEquals(TrackMeConstants.SDF_NICE.format(new Date(time)), text(activity, R.id.tt_timestamp));
        assertEquals("48.137", text(activity, R.id.tt_latitude));
        assertEquals("11.575", text(activity, R.id.tt_longitude));
        assertEquals("90.0", text(activity, R.id.tt_bearing));
        assertEquals("36", text(activity, R.id.tt_speed));
        // tt_cnt still shows 0 after the first fix.
        assertEquals("0", text(activity, R.id.tt_cnt));

        // stop: the service is told to stop and the screen goes back to the track list
        activity.findViewById(R.id.startStopFAB).performClick();
        idle();

        Intent stopIntent = shadowOf(app).getNextStartedService();
        assertNotNull("no stop request", stopIntent);
        assertEquals(TrackMeConstants.STOP_SERVICE_ACTION, stopIntent.getAction());
        // Stopping returns the screen to the track list and clears both the running flag and the
        // back callable, so back no longer asks first.
        assertEquals(R.id.navigation_tracks, navController(activity).getCurrentDestination().getId());
        assertFalse(viewModel.isServiceRunning());
        assertNull(viewModel.getBackPressedCallable());

        // The stop request goes to the same service instance with start id 2; it leaves the
        // foreground and stops itself.
        service.withIntent(stopIntent).startCommand(0, 2);
        assertTrue(shadowService.isForegroundStopped());
        assertTrue(shadowService.isStoppedBySelf());
        // no later fix reaches the file
        shadowOf(locationManager).simulateLocation(fix(48.2, 11.6, 0f, 5f, time + 1000));
        idle();
        // Still header plus one row: the fix after the stop was not written.
        assertEquals(2, Files.readAllLines(csv.toPath()).size());
    }

    @Test
    public void aStartWithoutFileNameEntersTheForegroundBeforeTheServiceStops() {
        // A track with an id but no file name. The service still calls startForeground with id 1
        // before it stops, as Android expects after a foreground service start, and returns
        // START_NOT_STICKY.
        Track track = new Track();
        track.setId("no-file");
        Intent start = new Intent(app, TrackingService.class).setAction(TrackMeConstants.START_SERVICE_ACTION)
                .putExtra(TrackMeConstants.EXTRA_TRACK, track);
        // Only create() runs here; onStartCommand is called directly so its return value can be
        // checked.
        TrackingService service = Robolectric.buildService(TrackingService.class, start).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
        ShadowService shadowService = shadowOf(service);
        assertEquals(1, shadowService.getLastForegroundNotificationId());
        assertTrue(shadowService.isForegroundStopped());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void withGpsOffTheSettingsDialogAndAToastAppearInsteadOfRecording() {
        // Location as a whole stays enabled, but the GPS provider is off.
        gps(false);
        Track track = storedTrack("Offline", "offline.csv", null);
        TrackMeActivity activity = start();
        openTracking(activity, track);

        activity.findViewById(R.id.startStopFAB).performClick();
        idle();

        assertEquals(getString(R.string.gps_not_active), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(getString(R.string.gps_not_active_message), dialogMessage(dialog));
        // peekNextStartedService leaves the queue as it is; null means no start request was sent.
        assertNull("recording started without GPS", shadowOf(app).peekNextStartedService());
        assertFalse(viewModel(activity).isServiceRunning());

        // "yes" opens the location settings
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void backWhileRecordingAsksFirst() {
        gps(true);
        Track track = storedTrack("Ask first", "ask.csv", null);
        TrackMeActivity activity = start();
        openTracking(activity, track);
        TrackMeViewModel viewModel = viewModel(activity);
        activity.findViewById(R.id.startStopFAB).performClick();
        idle();
        assertTrue(viewModel.isServiceRunning());
        // The queue is cleared after the start request, so later checks see only what back causes.
        shadowOf(app).clearStartedServices();

        activity.onBackPressed();
        idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no confirm dialog", confirm);
        assertTrue(confirm.isShowing());
        assertEquals(getString(R.string.trackBackMessage), dialogMessage(confirm));
        // The confirm dialog appears while the screen stays on tracking.
        assertEquals(R.id.navigation_tracking, navController(activity).getCurrentDestination().getId());

        // "no" keeps recording
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(viewModel.isServiceRunning());
        assertEquals(R.id.navigation_tracking, navController(activity).getCurrentDestination().getId());
        // No request was queued at all, so "no" neither stops nor restarts the service.
        assertNull(shadowOf(app).peekNextStartedService());

        // "yes" stops recording and leaves to the track list
        activity.onBackPressed();
        idle();
        // The second back opens a new confirm dialog, read again as the latest dialog.
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(getString(R.string.trackBackMessage), dialogMessage(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(viewModel.isServiceRunning());
        assertEquals(TrackMeConstants.STOP_SERVICE_ACTION, shadowOf(app).getNextStartedService().getAction());
        assertEquals(R.id.navigation_tracks, navController(activity).getCurrentDestination().getId());
    }

    // ---- remove by swiping left, with UNDO ----------------------------------------------------

    @Test
    public void swipingATrackLeftRemovesItAndItsCsvAndUndoBringsItBack() throws Exception {
        Track gone = storedTrack("Swipe me", "swipe.csv", new Date());
        Track keep = storedTrack("Keep me", "keep.csv", new Date());
        // Both tracks get a CSV file, so that only the swiped one's removal can be asserted.
        File keepCsv = writeCsv("keep.csv", keep, new long[]{1000L}, new int[]{10});
        File goneCsv = writeCsv("swipe.csv", gone, new long[]{1000L}, new int[]{20});
        TrackMeActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 0 holds the track added first, the one to remove.
        swipeLeft(list, list.findViewHolderForAdapterPosition(0).itemView);

        ModelCache cache = ModelCache.getInstance(app);
        assertEquals(1, cache.getTracks().size());
        // The kept track moves up to index 0.
        assertEquals(keep.getId(), cache.getTrack(0).getId());
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse("the CSV file was kept", goneCsv.exists());
        assertTrue(keepCsv.exists());
        // The JSON file is rewritten without the removed track.
        String json = Files.readString(new File(app.getExternalFilesDir(null), "track_me_data.json").toPath());
        assertFalse(json.contains("Swipe me"));

        // the snackbar names the track and offers UNDO
        TextView snackText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no snackbar", snackText);
        assertTrue(snackText.getText().toString().contains("Swipe me"));
        TextView undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("no snackbar action", undo);
        assertEquals("UNDO", undo.getText().toString());

        undo.performClick();
        // A second of looper time lets the list lay out the restored row before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, cache.getTracks().size());
        // The track is matched by id, so the check does not depend on its position.
        assertTrue(cache.getTracks().stream().anyMatch(t -> gone.getId().equals(t.getId())));
        assertEquals(2, list.getAdapter().getItemCount());
        // the restored track's row is shown where the cache put it: at the end
        assertEquals("Keep me", MainActivityTest.rowName(list, 0));
        assertEquals("Swipe me", MainActivityTest.rowName(list, 1));
        // The restored track is written back to the JSON file.
        json = Files.readString(new File(app.getExternalFilesDir(null), "track_me_data.json").toPath());
        assertTrue(json.contains("Swipe me"));
    }

    // ---- track details ------------------------------------------------------------------------

    @Test
    public void longPressOpensTheDetailsWithTheSpeedDiagram() throws Exception {
        Date timestamp = new Date(1_700_000_000_000L);
        Track track = storedTrack("Sunday drive", "sunday.csv", timestamp);
        track.setTag("leisure");
        ModelCache.getInstance(app).saveData();
        // Three rows one second apart, with speeds 12, 48 and 95.
        writeCsv("sunday.csv", track, new long[]{1_700_000_001_000L, 1_700_000_002_000L, 1_700_000_003_000L},
                new int[]{12, 48, 95});
        TrackMeActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.track_list);

        // The long press goes to the inner track_item view. performLongClick returns true only
        // when a listener handled it.
        View row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_item);
        assertTrue(row.performLongClick());
        idle();

        // The long press navigates within the activity to the details destination.
        assertEquals(R.id.navigation_track_detail, navController(activity).getCurrentDestination().getId());
        assertTrue(shownFragment(activity) instanceof TrackDetailFragment);
        assertEquals("Sunday drive", text(activity, R.id.track_detail_name));
        assertEquals("sunday.csv", text(activity, R.id.track_detail_fileName));
        assertEquals(TrackMeConstants.SDF_NICE_NO_SECS.format(timestamp), text(activity, R.id.track_detail_timestamp));
        // The details screen joins type and tag without a space.
        assertEquals("car,leisure", text(activity, R.id.track_detail_tags));

        WebView webView = activity.findViewById(R.id.track_detail_diagram);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/speed.html", shadowWebView.getLastLoadedUrl());
        Object android = shadowWebView.getJavascriptInterface("Android");
        assertTrue(android instanceof DiagramWebInterface);
        // The page in the assets has to call Android.loadData(), under the interface name checked
        // above, or the diagram gets no data.
        try (InputStream page = app.getAssets().open("speed.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.loadData()"));
        }

        // loadData returns JSON, read by Gson as DataPoint[] with one point per CSV row in file
        // order, each holding a timestamp and a speed.
        DataPoint[] points = new Gson().fromJson(((DiagramWebInterface) android).loadData(), DataPoint[].class);
        assertEquals(3, points.length);
        assertEquals(1_700_000_001_000L, points[0].timestamp);
        assertEquals(12, points[0].value);
        assertEquals(1_700_000_003_000L, points[2].timestamp);
        assertEquals(95, points[2].value);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private TrackMeActivity start() {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        // idle() lets the start-up work posted to the main looper finish before the test looks at
        // views.
        idle();
        return activity;
    }

    private static TrackMeViewModel viewModel(TrackMeActivity activity) {
        // ViewModelProviders.of(activity) gives the activity-scoped instance, the same one on each
        // call for one activity, so the test and the screens share its state.
        return ViewModelProviders.of(activity).get(TrackMeViewModel.class);
    }

    /** A track of type "car" in the ModelCache (and so in track_me_data.json). */
    private Track storedTrack(String name, String fileName, Date timestamp) {
        Track track = new Track();
        // A random UUID keeps the tracks apart when a test stores several.
        track.setId(UUID.randomUUID().toString());
        track.setName(name);
        track.setFileName(fileName);
        track.setTimestamp(timestamp);
        track.setType("car");
        // The tag is empty, so CSV rows carry an empty tag column and the details list only car.
        track.setTag("");
        // The activity is started after this, so its list shows the track.
        ModelCache.getInstance(app).addTrack(track);
        return track;
    }

    /** A CSV file in the layout LocationHandler writes, one row per timestamp and speed. */
    private File writeCsv(String fileName, Track track, long[] timestamps, int[] speeds) throws Exception {
        StringBuilder csv = new StringBuilder(CSV_HEADER).append('\n');
        for (int i = 0; i < timestamps.length; i++) {
            // Ten values per row: id, tag and type, then the given timestamp and speed, then a
            // fixed latitude of 48.1, longitude of 11.5 and three 0.0. String.join writes a null
            // tag as the text null.
            csv.append(String.join(",", track.getId(), track.getTag(), track.getType(),
                    Long.toString(timestamps[i]), Integer.toString(speeds[i]),
                    "48.1", "11.5", "0.0", "0.0", "0.0")).append('\n');
        }
        File file = new File(app.getExternalFilesDir(null), fileName);
        Files.writeString(file.toPath(), csv.toString());
        return file;
    }

    /** The way TrackFragment opens tracking for a track without starting it. */
    private static void openTracking(TrackMeActivity activity, Track track) {
        TrackMeViewModel viewModel = viewModel(activity);
        // The view model is filled before navigating, so the tracking screen is created with this
        // track and does not start recording on its own.
        viewModel.setCurrentTrack(track);
        viewModel.setStartImmediate(false);
        navController(activity).navigate(TrackFragmentDirections.startTracking());
        idle();
        // Fails early if the navigation did not show TrackingFragment.
        assertTrue(shownFragment(activity) instanceof TrackingFragment);
    }

    private LocationManager gps(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location as a whole stays on and only the GPS provider follows the argument, so
        // gps(false) exercises the provider check.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return locationManager;
    }

    private static Location fix(double lat, double lon, float bearing, float speedMs, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        // Location takes speed in metres per second.
        location.setSpeed(speedMs);
        location.setTime(time);
        // Elapsed realtime is set to now and accuracy to 5 m, so the fix carries the timing and
        // accuracy fields of a current one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5f);
        return location;
    }

    /**
     * Drags the row from the right edge over most of the list's width to the left and lets the
     * ItemTouchHelper's swipe animation run to its end.
     */
    private static void swipeLeft(RecyclerView list, View row) {
        // The drag runs along the row's vertical middle. It starts at 90% of the list width and
        // moves 8% per step.
        float y = row.getTop() + row.getHeight() / 2f;
        float startX = list.getWidth() * 0.9f;
        float step = list.getWidth() * 0.08f;
        long downTime = SystemClock.uptimeMillis();
        long time = downTime;
        touch(list, downTime, time, MotionEvent.ACTION_DOWN, startX, y);
        float x = startX;
        // Ten moves, 16 ms apart, about one frame each. On a 1000 px list x goes 900, 820, ...
        // 100, a drag of 800 px to the left.
        for (int i = 0; i < 10; i++) {
            time += 16;
            x -= step;
            touch(list, downTime, time, MotionEvent.ACTION_MOVE, x, y);
        }
        // The up event comes one frame after the last move, at the last position.
        touch(list, downTime, time + 16, MotionEvent.ACTION_UP, x, y);
        // Two seconds of looper time let the swipe-out animation end; idle() then runs whatever it
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // The event comes from the MotionEvent pool, and recycle returns it there after dispatch,
        // so it must not be used afterwards.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    private static String text(TrackMeActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Fails with the resource entry name when the view is missing, instead of a
        // NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return view.getText().toString();
    }

    private static String dialogMessage(Dialog dialog) {
        // android.R.id.message is the text view that holds an AlertDialog's message.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
