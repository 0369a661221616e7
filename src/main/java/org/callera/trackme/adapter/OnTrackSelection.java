/*
 * Callback that receives a track picked from the list, with its row position.
 */
package org.callera.trackme.adapter;

import org.callera.trackme.model.Track;

public interface OnTrackSelection {
    public void trackSelected(Track track, int position);
}
