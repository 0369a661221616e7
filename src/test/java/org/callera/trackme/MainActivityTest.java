package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.widget.CheckBox;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.add_track).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.track_dc_start)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ModelCache cache = ModelCache.getInstance(app);
        Track track = cache.getTrack(0);
        assertTrue(new File(app.getExternalFilesDir(null), "track_me_data.json").exists());
        Intent tracking = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(track, tracking.getSerializableExtra("tm.extra.TRACK"));
        assertTrue(tracking.getBooleanExtra("tm.extra.START", false));

        RecyclerView list = activity.findViewById(R.id.track_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lays the list out
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.performLongClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(track, detail.getSerializableExtra("tm.extra.TRACK"));

        File csv = new File(app.getExternalFilesDir(null), track.getFileName());
        assertTrue(csv.createNewFile());
        new TrackItemTouchHelper(0, ItemTouchHelper.LEFT, activity).onSwiped(row, ItemTouchHelper.LEFT);
        idle();
        assertTrue(cache.getTracks().isEmpty());
        assertFalse(csv.exists());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(track, cache.getTrack(0));

        // the toolbar's own menu runs the item: onOptionsItemSelected leaves it, its Intent starts
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.custom_tag, 0);
        assertEquals(TagActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
