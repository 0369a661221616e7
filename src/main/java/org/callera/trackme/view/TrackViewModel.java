/*
 * Keeps the chosen track, its list position, and the upload, share and diagram menu items in a
 * ViewModel. A selection sets each of those items that is present as enabled or disabled, so the
 * menu matches the chosen track.
 */
package org.callera.trackme.view;

import android.view.MenuItem;

import androidx.lifecycle.ViewModel;

import org.callera.trackme.model.Track;

public class TrackViewModel extends ViewModel {

    public int selectedPosition;
    public Track selected;
    public MenuItem uploadItem;
    public MenuItem shareItem;
    public MenuItem diagramItem;

    public void selectTrack(final Track track, final int position) {
        if (uploadItem != null) {
            // Upload is enabled only when a track is chosen and it has no token yet; null items
            // are skipped.
            uploadItem.setEnabled(track != null && track.getToken() == null);
        }
        if (shareItem != null) {
            shareItem.setEnabled(track != null);
        }
        if (diagramItem != null) {
            diagramItem.setEnabled(track != null);
        }
        this.selected = track;
        selectedPosition = position;
    }
}
