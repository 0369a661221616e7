package org.callera.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.callera.trackme.adapter.TagItemTouchHelper;
import org.callera.trackme.model.CustomTag;
import org.callera.trackme.model.DataContainer;
import org.callera.trackme.ui.tags.CustomTagFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CustomTagFragmentTest extends AppTestBase {

    private File dataFile() {
        return new File(app.getExternalFilesDir(null), "track_me_data.json");
    }

    private List<CustomTag> savedTags() throws Exception {
        try (FileReader in = new FileReader(dataFile())) {
            return new Gson().fromJson(in, DataContainer.class).getCustomTags();
        }
    }

    static String name(RecyclerView list, int row) {
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) item.findViewById(R.id.tv_tag_name)).getText().toString();
    }

    private static TrackMeActivity openTags() {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.navigation_tags).performClick();
        idle();
        return activity;
    }

    @Test
    public void listsAddsStarsAndSwipesTagsAway() throws Exception {
        Files.writeString(dataFile().toPath(), "{\"tracks\":[],\"customTags\":[{\"name\":\"Work\"}]}");
        TrackMeActivity activity = openTags();
        RecyclerView list = activity.findViewById(R.id.tag_list);
        assertEquals("Work", name(list, 0));

        activity.findViewById(R.id.add_tag).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag_dtv_name)).setText("Gym");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Gym", name(list, 1));

        View star = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ib_tag_fav);
        star.performClick();
        assertTrue(star.isSelected());
        assertTrue(savedTags().get(1).isFavorite());

        CustomTagFragment fragment = (CustomTagFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        new TagItemTouchHelper(0, ItemTouchHelper.LEFT, fragment)
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Gym", savedTags().get(0).getName());

        activity.findViewById(R.id.snackbar_action).performClick(); // UNDO
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getAdapter().getItemCount());
        // the restored tag's row is shown where the cache put it: at the end
        assertEquals("Gym", name(list, 0));
        assertEquals("Work", name(list, 1));
        assertTrue(savedTags().stream().map(CustomTag::getName).collect(Collectors.toList()).contains("Work"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowBoundAgainShowsTheLogTypeOfItsTagOnly() throws Exception {
        Files.writeString(dataFile().toPath(),
                "{\"tracks\":[],\"customTags\":[{\"name\":\"Work\",\"logType\":\"BUSINESS\"},{\"name\":\"Gym\"}]}");
        TrackMeActivity activity = openTags();
        RecyclerView list = activity.findViewById(R.id.tag_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        TextView type = row.itemView.findViewById(R.id.tv_tag_logType);
        assertEquals("Business", type.getText().toString());

        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 1); // as when the row is recycled
        assertEquals("Gym", name(list, 0));
        assertEquals("", type.getText().toString());
    }
}
