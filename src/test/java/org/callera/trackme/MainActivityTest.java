/*
 * Walks MainActivity through its track list. A track added through the dialog with the start box
 * checked opens TrackingActivity, and a long press opens TrackDetailActivity. A swipe removes a
 * track and its CSV file, the snackbar's UNDO brings it back, and a toolbar menu item opens
 * TagActivity. One track is put into the cache before the activity starts, so the new track lands
 * at index 1.
 */
package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;

import org.callera.trackme.adapter.TrackItemTouchHelper;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.ui.track.TrackDetailActivity;
import org.callera.trackme.ui.track.TrackingActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void addOpenSwipeUndoAndMenu() throws Exception {
        Track first = new Track();
        first.setName("First");
        first.setFileName("first.csv");
        ModelCache cache = ModelCache.getInstance(app);
        cache.addTrack(first);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.add_track).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.track_dc_start)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The cache appends, so the new track follows the stored one at index 1.
        Track track = cache.getTrack(1);
        assertTrue(new File(app.getExternalFilesDir(null), "track_me_data.json").exists());
        Intent tracking = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(track, tracking.getSerializableExtra("tm.extra.TRACK"));
        // Because the start box was checked, the Intent asks TrackingActivity to record at once.
        assertTrue(tracking.getBooleanExtra("tm.extra.START", false));

        RecyclerView list = activity.findViewById(R.id.track_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lays the list out
        // Position 1 holds the new track.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(track, detail.getSerializableExtra("tm.extra.TRACK"));

        File csv = new File(app.getExternalFilesDir(null), first.getFileName());
        // The stored track's CSV file is created, so its removal on the swipe can be seen.
        assertTrue(csv.createNewFile());
        // onSwiped is called directly on a fresh helper instead of a drag gesture, removing the
        // row at position 0.
        new TrackItemTouchHelper(0, ItemTouchHelper.LEFT, activity)
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        // One track remains, and the removed track's CSV file is gone.
        assertEquals(1, cache.getTracks().size());
        assertFalse(csv.exists());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // UNDO puts the track back at the end, index 1, not at its former index 0.
        assertEquals(first, cache.getTrack(1));
        // the restored track's row is shown where the cache put it: at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(track.getName(), rowName(list, 0));
        assertEquals("First", rowName(list, 1));

        // the toolbar's own menu runs the item: onOptionsItemSelected leaves it, its Intent starts
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.custom_tag, 0);
        assertEquals(TagActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static String rowName(RecyclerView list, int row) {
        // The row must be laid out; otherwise the view holder lookup returns null and this throws.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_name)).getText().toString();
    }
}
