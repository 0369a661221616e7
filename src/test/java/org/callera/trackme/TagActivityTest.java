/*
 * Checks TagActivity's custom tag list. A tag added through the dialog is appended after the one
 * read from track_me_data.json, and a swipe removes a tag. UNDO appends it again, and up goes to
 * MainActivity.
 */
package org.callera.trackme;

import static org.callera.trackme.CustomTagFragmentTest.name;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.callera.trackme.adapter.TagItemTouchHelper;
import org.callera.trackme.model.ModelCache;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TagActivityTest extends AppTestBase {

    @Test
    public void addShowSwipeAndUndo() throws Exception {
        // Written before the activity starts, so the cache reads Home as tag 0.
        Files.writeString(new File(app.getExternalFilesDir(null), "track_me_data.json").toPath(),
                "{\"tracks\":[],\"customTags\":[{\"name\":\"Home\"}]}");
        TagActivity activity = Robolectric.buildActivity(TagActivity.class).setup().get();
        activity.findViewById(R.id.add_tag).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag_dtv_name)).setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ModelCache cache = ModelCache.getInstance(app);
        // Work is appended after Home.
        assertEquals("Work", cache.getCustomTag(1).getName());

        RecyclerView list = activity.findViewById(R.id.tag_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lays the list out
        assertEquals("Work", name(list, 1));

        // Swiping position 0 removes Home, leaving one tag.
        new TagItemTouchHelper(0, ItemTouchHelper.LEFT, activity)
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, cache.getAllCustomTags().size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // UNDO appends Home, so it comes back at index 1 and Work moves to 0.
        assertEquals("Home", cache.getCustomTag(1).getName());
        // the restored tag's row is shown where the cache put it: at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Work", name(list, 0));
        assertEquals("Home", name(list, 1));
        assertUpGoesTo(activity, MainActivity.class);
    }
}
