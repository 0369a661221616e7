/*
 * Callback that receives a log entry picked from the list, with its matching track and its row
 * position.
 */
package org.callera.trackme.adapter;

import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.Track;

public interface OnEntrySelection {
    public void entrySelected(Track track, DriversLogEntry entry, int position);
}
