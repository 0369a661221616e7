/*
 * Shows the list of custom tags with an add button and swipe-to-delete. The add button opens a
 * dialog that fills a new tag from its form and adds it to the list adapter, and the same dialog
 * updates a tag in place when given a non-null one. Swiping an item left removes it through the
 * adapter and offers an undo snackbar that puts the removed tag back. The swipe callback and the
 * dialog share the single TagListAdapter held in a field, which onCreateView creates.
 */
package org.callera.trackme.ui.tags;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.callera.trackme.R;
import org.callera.trackme.adapter.TagItemTouchHelper;
import org.callera.trackme.adapter.TagListAdapter;
import org.callera.trackme.model.CustomTag;
import org.callera.trackme.model.DriversLogEntry.LogType;

public class CustomTagFragment extends Fragment implements TagItemTouchHelper.RecyclerItemTouchHelperListener {
    private TagListAdapter tagListAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_tags, container, false);
        Context context = root.getContext();

        FloatingActionButton addCustomTag = root.findViewById(R.id.add_tag);
        // Passing null makes the dialog build and add a new tag.
        addCustomTag.setOnClickListener(v -> {
            showDialog(null, context);
        });
        RecyclerView tagList = root.findViewById(R.id.tag_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        tagList.setLayoutManager(layoutManager);
        tagList.setAdapter(tagListAdapter = new TagListAdapter(context));

        // Drag directions are 0 and the only swipe direction is LEFT, so items can be swiped left
        // but not reordered.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new TagItemTouchHelper(0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(tagList);

        return root;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // The holder type check skips any other kind of view holder; the position argument is not
        // used, the adapter position of the holder is.
        if (viewHolder instanceof TagListAdapter.TagListHolder) {
            // Get its position
            int removedPosition = viewHolder.getAdapterPosition();
            // Remove the item from the adapter, keeping it for undo
            final CustomTag removed = tagListAdapter.removeTag(removedPosition);
            // Notify RecyclerView that item has been deleted
            tagListAdapter.notifyItemRemoved(removedPosition);
            // Create a snackbar with undo button
            String name = removed.getName();
            // getView returns the root built in onCreateView, so the snackbar attaches to this
            // screen.
            Snackbar snackbar = Snackbar.make(getView(), String.format("Custom tag '%s' was removed!", name), Snackbar.LENGTH_LONG);
            // Undo re-adds the same removed object and reports the insert at the last index,
            // whatever position it was swiped from.
            snackbar.setAction("UNDO", v -> {
                tagListAdapter.addCustomTag(removed);
                tagListAdapter.notifyItemInserted(tagListAdapter.getItemCount() - 1);
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    private void showDialog(CustomTag tag, Context context) {
        View dialogView = this.getLayoutInflater().inflate(R.layout.tag_dialog, null);
        EditText etName = dialogView.findViewById(R.id.tag_dtv_name);
        EditText etDescription = dialogView.findViewById(R.id.tag_dtv_description);
        EditText etAddress = dialogView.findViewById(R.id.tag_dtv_address);
        CheckBox cbFavorite = dialogView.findViewById(R.id.tag_dc_favorite);
        Spinner spLogType = dialogView.findViewById(R.id.tag_dsp_type);

        // For a null tag a fresh CustomTag is filled; otherwise the given object is edited in
        // place and later passed to updateCustomTag.
        CustomTag customTag = tag == null ? new CustomTag() : tag;

        // A null name or description shows as an empty field.
        etName.setText(customTag.getName() != null ? customTag.getName() : "");
        etDescription.setText(customTag.getDescription() != null ? customTag.getDescription() : "");
        cbFavorite.setChecked(customTag.isFavorite());

        ArrayAdapter<LogType> typeAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, LogType.values());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLogType.setAdapter(typeAdapter);

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.tagTitle);
        adb.setMessage(R.string.tagMessage);
        adb.setView(dialogView);
        adb.setCancelable(false);
        // Form values are copied into the tag only on OK; the dialog is not cancelable, and Cancel
        // leaves the tag untouched.
        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Positive / OK clicked
            if (AlertDialog.BUTTON_POSITIVE == which) {
                customTag.setName(etName.getText().toString());
                customTag.setFavorite(cbFavorite.isChecked());
                customTag.setDescription(etDescription.getText().toString());
                customTag.setAddress(etAddress.getText().toString());
                LogType logType = (LogType) spLogType.getSelectedItem();
                customTag.setLogType(logType);
                // The tag argument, not customTag, decides between add and update, and
                // notifyDataSetChanged then redraws the whole list.
                if (tag == null) {
                    tagListAdapter.addCustomTag(customTag);
                } else {
                    tagListAdapter.updateCustomTag(customTag);
                }
                tagListAdapter.notifyDataSetChanged();
            }
        });
        adb.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {
                    // Negative / CANCEL clicked
        });
        AlertDialog dialog = adb.create();
        dialog.show();
    }
}
