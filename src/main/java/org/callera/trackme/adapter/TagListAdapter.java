/*
 * Lists the custom tags held in the shared ModelCache and binds each row by position. Tapping a
 * row selects its tag, and a star button marks the tag as a favorite. Row count, lookups,
 * additions and removals all go straight to the cache, and changes are saved with cache.saveData.
 * The selected tag is kept in the adapter for callers to read through getSelected, and the star
 * writes its state into the tag at the holder's current position.
 */
package org.callera.trackme.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;

import org.callera.trackme.R;
import org.callera.trackme.model.CustomTag;
import org.callera.trackme.model.ModelCache;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagListHolder> {
    public static final SimpleDateFormat sdf = new SimpleDateFormat();

    private final Context context;
    private final LayoutInflater inflater;
    private ModelCache cache;
    /**
     * Set only by a row click; it stays null until the first valid click.
     */
    private CustomTag selected;

    public TagListAdapter(final Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(context);
        cache = ModelCache.getInstance(ctx);
    }

    @NonNull
    @Override
    public TagListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.tag_item, parent, false);
        return new TagListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagListHolder holder, int position) {
        CustomTag tag = cache.getCustomTag(position);
        holder.update(tag);
        holder.itemView.setOnClickListener(v -> {
            // Reads the position when the row is clicked rather than when it was bound, and
            // ignores the click when that position is -1 (NO_POSITION) or past the current tag
            // count, e.g. after a removal.
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < cache.getAllCustomTags().size()) {
                selected = cache.getCustomTag(pos);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull TagListHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return cache.getAllCustomTags().size();
    }

    /**
     * Returns the removed tag, or null when the cache has no tag at that position; the adapter is
     * not notified here.
     */
    public CustomTag removeTag(int position) {
        CustomTag tag = cache.getCustomTag(position);
        if (tag  != null) {
            cache.removeCustomTag(tag);
            return tag;
        }
        return null;
    }

    public CustomTag getSelected() {
        return selected;
    }

    /**
     * Adds the tag to the cache only; the adapter is not notified here.
     */
    public void addCustomTag(CustomTag tag) {
        cache.addCustomTag(tag);
    }

    /**
     * Only saves the whole cache; nothing is read from the argument.
     */
    public void updateCustomTag(CustomTag tag) {
        cache.saveData();
    }


    public class TagListHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView logType;
        TextView address;
        ImageButton favorite;
        public RelativeLayout viewBackground;
        public RelativeLayout viewForeground;

        public TagListHolder(View view) {
            super(view);
            favorite = view.findViewById(R.id.ib_tag_fav);
            // The button is looked up first because toggleFavoriteButton(null) reads it to set the
            // starting star icon.
            toggleFavoriteButton(null);
            favorite.setOnClickListener(this::toggleFavoriteButton );
            description = view.findViewById(R.id.tv_tag_desc);
            address = view.findViewById(R.id.tv_tag_address);
            name = view.findViewById(R.id.tv_tag_name);
            logType = view.findViewById(R.id.tv_tag_logType);
            viewBackground = view.findViewById(R.id.tag_background);
            viewForeground = view.findViewById(R.id.tag_foreground);
        }

        /**
         * With a null view it only redraws the star from the button's selected state. With a
         * clicked view it also flips that state, copies it to the tag at the holder's current
         * position, and saves only when the tag's flag actually changed.
         */
        private void toggleFavoriteButton(View v) {
            if (v != null) {
                favorite.setSelected(!favorite.isSelected());
                int pos = getAdapterPosition();
                CustomTag tag = cache.getCustomTag(pos);
                if (tag != null) {
                    if (tag.isFavorite() != favorite.isSelected()) {
                        tag.setFavorite(favorite.isSelected());
                        cache.saveData();
                    }
                }
                else {
                    Log.e("TM", "Error setting favorite flag for a null custom tag at position " + pos);
                }
            }
            if (favorite.isSelected()) {
                favorite.setImageResource(android.R.drawable.btn_star_big_on);
            }
            else {
                favorite.setImageResource(android.R.drawable.btn_star_big_off);
            }
        }

        void update(CustomTag tag) {
            name.setText(tag.getName());
            description.setText(tag.getDescription());
            address.setText(tag.getAddress());
            // The selected state copies the tag's flag, then toggleFavoriteButton(null) redraws
            // the icon without saving.
            favorite.setSelected(tag.isFavorite());
            // A null log type shows an empty label.
            if (tag.getLogType() != null) {
                logType.setText(tag.getLogType().getName());
            } else {
                logType.setText("");
            }
            toggleFavoriteButton(null);
        }
    }
}
