/*
 * Robolectric tests of the track list and detail screen: sharing a track as its CSV file or, once
 * uploaded, as a link ending in its token; uploading a track and the answers that follow; and the
 * upload icon shown when a row is bound again. Each test first stores tracks with `store`, writing
 * the CSV into the external files directory and adding the track to ModelCache. Only then does it
 * open TrackMeActivity, so the list is built from those tracks. It then long-presses a row to open
 * the detail screen, clicks its buttons and reads the chooser intent that was started.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Date;

import org.callera.trackme.model.DataContainer;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackShareUploadTest extends AppTestBase {

    /** Stores a track with a CSV file as the list shows it; like every new track it has a timestamp. */
    private void store(String name, Date upload, String token) throws Exception {
        // The CSV lives in the app's external files directory, where the share and upload steps
        // look for the track's file name; it holds a header and one row.
        Files.writeString(new File(app.getExternalFilesDir(null), name + ".csv").toPath(),
                "trackId,speed\n" + name + ",36\n");
        Track track = new Track();
        track.setId(name);
        track.setName(name);
        track.setFileName(name + ".csv");
        track.setTimestamp(new Date());
        track.setUpload(upload);
        track.setToken(token);
        ModelCache.getInstance(app).addTrack(track);
    }

    /** Long-presses the track list's row to open TrackDetailFragment. */
    private static void openDetails(TrackMeActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The view holder exists only for a row already laid out, so the tracks must be stored
        // before `open` sets up the activity.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
    }

    private static void click(TrackMeActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Intent sharedIntent(TrackMeActivity activity) {
        // Each call takes the next started intent off the queue, so a second call sees a later
        // start or null.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; that inner intent carries the
        // stream or text.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private TrackMeActivity open() {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void sharesTheCsvOrOnceUploadedTheLink() throws Exception {
        // The test expects the list to show "plain" at row 0 and "uploaded" at row 1, in the order
        // stored.
        store("plain", null, null);
        store("uploaded", new Date(), "tok-42");
        TrackMeActivity activity = open();
        openDetails(activity, 0);
        click(activity, R.id.track_detail_share);
        Uri stream = sharedIntent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // A file is shared as a content URI from the app's FileProvider, not as a raw file path.
        assertEquals("org.callera.trackme.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/plain.csv"));

        // Going back closes the detail screen so the next list row can be long-pressed.
        activity.onBackPressed();
        idle();
        openDetails(activity, 1);
        click(activity, R.id.track_detail_share);
        assertNull(shadowOf(activity).getNextStartedActivity()); // the CSV/link choice comes first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("/tok-42"));
    }

    @Test
    public void uploadsOnceThenGetsConflict() throws Exception {
        store("trip", null, null);
        TrackMeActivity activity = open();
        openDetails(activity, 0);
        clickAndAwaitToast(activity.findViewById(R.id.track_detail_upload));
        assertEquals(app.getString(R.string.message_suc_upload), ShadowToast.getTextOfLatestToast());
        ImageView state = activity.findViewById(R.id.track_detail_uploadState);
        assertEquals(R.drawable.uploaded, shadowOf(state.getDrawable()).getCreatedFromResId());
        try (FileReader in = new FileReader(new File(app.getExternalFilesDir(null), "track_me_data.json"))) {
            Track saved = new Gson().fromJson(in, DataContainer.class).getTracks().get(0);
            assertNotNull(saved.getUpload());
            // The server's token is 36 characters of hex digits and dashes, the text form of a
            // UUID.
            assertTrue(saved.getToken().matches("[0-9a-f-]{36}"));
        }

        // Uploading the same track again yields the "already uploaded" message instead of a second
        // success.
        clickAndAwaitToast(activity.findViewById(R.id.track_detail_upload));
        assertEquals(app.getString(R.string.message_exist_upload), ShadowToast.getTextOfLatestToast());

        // a track that the server holds but that has no upload date here gets one with a 409; the
        // answer brings no token, so the track is shared as CSV and no made-up link is offered
        Track track = ModelCache.getInstance(app).getTrack(0);
        track.setUpload(null);
        track.setToken(null);
        clickAndAwaitToast(activity.findViewById(R.id.track_detail_upload));
        assertNotNull(track.getUpload());
        assertNull(track.getToken());
        click(activity, R.id.track_detail_share);
        assertTrue(sharedIntent(activity).<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/trip.csv"));
    }

    @Test
    public void theScreenStaysFreeWhileTheServerIsSilent() throws Exception {
        store("trip", null, null);
        TrackMeActivity activity = open();
        openDetails(activity, 0);
        assertUploadLeavesTheScreenFree(activity.findViewById(R.id.track_detail_upload),
                app.getString(R.string.message_unknown_upload) + 500);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowBoundAgainShowsTheUploadIconOfItsTrackOnly() throws Exception {
        store("uploaded", new Date(), "tok-42");
        store("plain", null, null);
        RecyclerView list = open().findViewById(R.id.track_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ImageView icon = row.itemView.findViewById(R.id.track_uploadState);
        assertEquals(R.drawable.uploaded, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 1); // as when the row is recycled
        // Binding the row to the track without an upload clears the icon rather than keeping the
        // previous track's one.
        assertNull(icon.getDrawable());
    }
}
