package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.callera.trackme.adapter.TagItemTouchHelper;
import org.callera.trackme.model.ModelCache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TagActivityTest extends AppTestBase {

    @Test
    public void addShowSwipeAndUndo() {
        TagActivity activity = Robolectric.buildActivity(TagActivity.class).setup().get();
        activity.findViewById(R.id.add_tag).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag_dtv_name)).setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ModelCache cache = ModelCache.getInstance(app);
        assertEquals("Work", cache.getCustomTag(0).getName());

        RecyclerView list = activity.findViewById(R.id.tag_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lays the list out
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Work", ((TextView) row.itemView.findViewById(R.id.tv_tag_name)).getText().toString());

        new TagItemTouchHelper(0, ItemTouchHelper.LEFT, activity).onSwiped(row, ItemTouchHelper.LEFT);
        idle();
        assertTrue(cache.getAllCustomTags().isEmpty());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("Work", cache.getCustomTag(0).getName());
    }
}
