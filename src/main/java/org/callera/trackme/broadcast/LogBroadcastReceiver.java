package org.callera.trackme.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.Track;
import org.callera.trackme.model.TrackData;

/**
 * Shows the live fields of a track like TrackBroadcastReceiver and keeps the log entry's end
 * counter at its start counter plus the whole kilometres driven, so the finish dialog opens with
 * it.
 */
public class LogBroadcastReceiver extends TrackBroadcastReceiver {

    private final DriversLogEntry entry;
    private final TextView counterTV;

    public LogBroadcastReceiver(Activity activity, Track track, DriversLogEntry entry, DriversLog log) {
        this(activity, activity.findViewById(android.R.id.content), track, entry, log);
    }

    public LogBroadcastReceiver(Activity activity, View root, Track track, DriversLogEntry entry, DriversLog log) {
        super(activity, root, track);
        this.entry = entry;
        counterTV = root.findViewById(R.id.tt_counter);
        showCounter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        TrackData data = (TrackData) intent.getSerializableExtra(TrackMeConstants.BC_DATA);
        if (entry != null && data != null) {
            entry.setEndCounter(entry.getStartCounter() + (int) (data.getDistanceFromStart() / 1000));
            showCounter();
        }
    }

    private void showCounter() {
        if (entry != null) {
            counterTV.setText(Integer.toString(entry.getEndCounter()));
        }
    }
}
