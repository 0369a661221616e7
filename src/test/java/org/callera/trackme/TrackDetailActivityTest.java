/*
 * Checks TrackDetailActivity for one stored track: its labels, the speed diagram fed through the
 * JavaScript interface, sharing the CSV through the file provider, and uploads to the test server.
 * open() puts the track field into the cache and passes a parcelled copy in the Intent. The field
 * therefore stays the test's handle on the cache's own object, and upload results are read from
 * it.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.callera.trackme.diagram.DiagramWebInterface;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.ui.track.TrackDetailActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class TrackDetailActivityTest extends AppTestBase {

    /**
     * Shared by open() and the test methods; the cache holds this very object.
     */
    private final Track track = new Track();

    private static String text(TrackDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private TrackDetailActivity open() throws Exception {
        track.setId("t1");
        track.setName("Trip");
        track.setFileName("trip.csv");
        track.setType("car");
        track.setTag("work");
        track.setTimestamp(new Date());
        ModelCache.getInstance(app).addTrack(track);
        // The single CSV row, with timestamp 1000 and speed 36, becomes the one diagram point.
        Files.writeString(new File(app.getExternalFilesDir(null), "trip.csv").toPath(),
                "trackId,tag,type,timestamp,speed,lat,lon,bear,dist\nt1,work,car,1000,36,48.1,11.5,90.0,0.0,0.0\n");
        TrackDetailActivity activity = Robolectric.buildActivity(TrackDetailActivity.class,
                parcelled(new Intent(app, TrackDetailActivity.class).putExtra("tm.extra.TRACK", track))).setup().get();
        idle();
        return activity;
    }

    private static Uri sharedCsv(TrackDetailActivity activity) {
        activity.findViewById(R.id.track_detail_share).performClick();
        // The share click starts a chooser. The ACTION_SEND Intent sits inside it as EXTRA_INTENT,
        // and its stream extra is the shared file's Uri.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void showsDiagramSharesAndUploads() throws Exception {
        TrackDetailActivity activity = open();
        assertEquals("Trip", text(activity, R.id.track_detail_name));
        assertEquals("trip.csv", text(activity, R.id.track_detail_fileName));
        // The type comes before the tag, joined by a comma without a space.
        assertEquals("car,work", text(activity, R.id.track_detail_tags));

        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.track_detail_diagram));
        assertEquals("file:///android_asset/speed.html", web.getLastLoadedUrl());
        assertEquals("[{\"timestamp\":1000,\"value\":36}]",
                ((DiagramWebInterface) web.getJavascriptInterface("Android")).loadData());

        // a track with a timestamp but no upload date is shared as CSV, without asking
        Uri csv = sharedCsv(activity);
        // The Uri comes from the app's file provider authority and points at the track's CSV file.
        assertEquals("org.callera.trackme.fileprovider", csv.getAuthority());
        assertTrue(csv.getPath().endsWith("/trip.csv"));

        // the upload's date and token reach the cache's own track, not the Intent's copy
        clickAndAwaitToast(activity.findViewById(R.id.track_detail_upload));
        assertNotNull(track.getUpload());
        assertNotNull(track.getToken());
        assertEquals(app.getString(R.string.message_suc_upload), ShadowToast.getTextOfLatestToast());
        ImageView state = activity.findViewById(R.id.track_detail_uploadState);
        // The upload state icon switches to the uploaded drawable.
        assertEquals(R.drawable.uploaded, shadowOf(state.getDrawable()).getCreatedFromResId());

        // the server has it already: a 409 marks a track without upload date as uploaded, but
        // brings no token, so the track is still shared as CSV and no made-up link is offered
        track.setUpload(null);
        // Upload date and token are cleared, so the second upload starts from a track that looks
        // never uploaded.
        track.setToken(null);
        clickAndAwaitToast(activity.findViewById(R.id.track_detail_upload));
        assertEquals(app.getString(R.string.message_exist_upload), ShadowToast.getTextOfLatestToast());
        assertNotNull(track.getUpload());
        assertNull(track.getToken());
        assertTrue(sharedCsv(activity).getPath().endsWith("/trip.csv"));
        assertUpGoesTo(activity, MainActivity.class);
    }

    @Test
    public void theScreenStaysFreeWhileTheServerIsSilent() throws Exception {
        // The expected toast text is the failure message followed by the status code 500.
        assertUploadLeavesTheScreenFree(open().findViewById(R.id.track_detail_upload),
                app.getString(R.string.message_fail_upload) + 500);
    }
}
