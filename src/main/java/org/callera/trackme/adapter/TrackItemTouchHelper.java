package org.callera.trackme.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe callback for the track list; it swipes as the tag list does, and its listener can also
 * remove a track by position.
 */
public class TrackItemTouchHelper extends TagItemTouchHelper {

    public TrackItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs, listener);
    }

    public interface RecyclerItemTouchHelperListener extends TagItemTouchHelper.RecyclerItemTouchHelperListener {
        void onRemove(RecyclerView.ViewHolder viewHolder, int position);
    }
}
