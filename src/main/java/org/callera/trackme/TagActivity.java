/*
 * Manages the list of custom tags shown in a RecyclerView through a TagListAdapter. A swipe to the
 * left removes a tag, and a Snackbar offers to put it back. The floating button opens a dialog
 * that fills a new CustomTag and hands it to the adapter. The adapter holds the data; this
 * activity only calls its add, update and remove methods and then tells it which rows changed.
 */
package org.callera.trackme;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.callera.trackme.adapter.TagItemTouchHelper;
import org.callera.trackme.adapter.TagListAdapter;
import org.callera.trackme.model.CustomTag;

public class TagActivity extends AppCompatActivity implements TagItemTouchHelper.RecyclerItemTouchHelperListener {

    private TagListAdapter tagListAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        final Toolbar toolbar = findViewById(R.id.tag_toolbar);
        this.setSupportActionBar(toolbar);

        FloatingActionButton addCustomTag = findViewById(R.id.add_tag);
        // Passing null opens the dialog in create mode with empty fields.
        addCustomTag.setOnClickListener(v -> showDialog(null));

        ActionBar sab = getSupportActionBar();
        if (sab != null) {
            sab.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView tagList = findViewById(R.id.tag_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        tagList.setLayoutManager(layoutManager);
        tagListAdapter = new TagListAdapter(this);
        tagList.setAdapter(tagListAdapter);

        // Only left swipes are enabled and drag is off (0). The helper reports each swipe back
        // through onSwiped on this activity.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new TagItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(tagList);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction, final int position) {
        // Only rows bound by TagListAdapter react; any other holder type is ignored.
        if (viewHolder instanceof TagListAdapter.TagListHolder) {
            // The row index comes from the holder's current adapter position; the position
            // argument is not used.
            int removedPosition = viewHolder.getAdapterPosition();
            CustomTag removed = tagListAdapter.removeTag(removedPosition);

            // remove the item from the recyclerview
            tagListAdapter.notifyItemRemoved(removedPosition);

            // The removed tag stays captured by the undo lambda, so undo can add back the same
            // object.
            String name = removed.getName();
            Snackbar snackbar = Snackbar
                    .make(viewHolder.itemView, String.format("Custom tag '%s' was removed!", name), Snackbar.LENGTH_LONG);
            snackbar.setAction("UNDO", v -> {
                // undo is selected, restore the deleted item
                tagListAdapter.addCustomTag(removed);
                // the cache appends it at the end of the list
                tagListAdapter.notifyItemInserted(tagListAdapter.getItemCount() - 1);
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * A null tag means create, and a non-null one means edit in place. Both paths share one form
     * and one OK handler.
     */
    private void showDialog(CustomTag tag) {
        // The view is inflated without a parent because the dialog supplies its own container
        // through setView.
        View layout = this.getLayoutInflater().inflate(R.layout.tag_dialog, null);
        EditText etName = layout.findViewById(R.id.tag_dtv_name);
        EditText etDescription = layout.findViewById(R.id.tag_dtv_description);
        CheckBox cbFavorite = layout.findViewById(R.id.tag_dc_favorite);

        CustomTag customTag = tag == null ? new CustomTag() : tag;

        // Null fields are shown as empty text, so a new tag starts with a blank form.
        etName.setText(customTag.getName() != null ? customTag.getName() : "");
        etDescription.setText(customTag.getDescription() != null ? customTag.getDescription() : "");
        cbFavorite.setChecked(customTag.isFavorite());

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.tagTitle);
        adb.setMessage(R.string.tagMessage);
        adb.setView(layout);
        // The dialog can't be dismissed by back or an outside tap, only by OK or Cancel.
        adb.setCancelable(false);
        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                customTag.setName(etName.getText().toString());
                customTag.setFavorite(cbFavorite.isChecked());
                customTag.setDescription(etDescription.getText().toString());
                // The branch goes by the original argument, not by customTag, which is never null
                // here.
                if (tag == null) {
                    tagListAdapter.addCustomTag(customTag);
                } else {
                    tagListAdapter.updateCustomTag(customTag);
                }
                // No row index is known after add or update, so the whole list is redrawn.
                tagListAdapter.notifyDataSetChanged();
            }
        });

        adb.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            // do nothing
        });

        final AlertDialog ad = adb.create();
        ad.show();
    }

}
