/*
 * Shows a track's details and its latest position sample in an activity or fragment, with updates
 * arriving over the app-local broadcast manager. The constructors fill the name, file name and
 * tags once, and keep references to the live fields. register subscribes to the data and stop
 * actions. onReceive then either rewrites the live fields from a TrackData extra or, on a
 * confirmed stop, unsubscribes.
 */
package org.callera.trackme.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.stream.Collectors;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.Track;
import org.callera.trackme.model.TrackData;

public class TrackBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds both actions; it is built once in the constructor and reused by every register call.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    private final Activity activity;
    private final Track track;
    private final LocalBroadcastManager broadcastManager;

    private TextView nameTV;
    private TextView fileNameTV;
    private TextView tagsTV;
    private TextView timestampTV;
    private TextView latTV;
    private TextView lonTV;
    private TextView bearTV;
    private TextView speedTV;
    private TextView cntTV;

    /**
     * Views are looked up here, so the activity's layout must already be set.
     */
    public TrackBroadcastReceiver(Activity activity, Track track) {
        // Passes the content root on, so the lookups search the whole activity layout.
        this(activity, activity.findViewById(android.R.id.content), track);
    }

    /**
     * Views are looked up in root, the layout of a fragment. Tags are joined as "a, b", and an
     * empty tag list shows as empty text.
     */
    public TrackBroadcastReceiver(Activity activity, View root, Track track) {
        this.activity = activity;
        this.track = track;

        // Local broadcasts stay inside this app's process, so only its own components reach
        // onReceive.
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        intentFilter.addAction(TrackMeConstants.BC_DATA);
        intentFilter.addAction(TrackMeConstants.BC_STOP);

        nameTV = root.findViewById(R.id.tt_name);
        nameTV.setText(track.getName());

        fileNameTV = root.findViewById(R.id.tt_fileName);
        fileNameTV.setText(track.getFileName());

        tagsTV = root.findViewById(R.id.tt_tag);
        tagsTV.setText(track.getTags()
                .stream()
                .collect(Collectors.joining(", ")));

        timestampTV = root.findViewById(R.id.tt_timestamp);
        latTV = root.findViewById(R.id.tt_latitude);
        lonTV = root.findViewById(R.id.tt_longitude);
        bearTV = root.findViewById(R.id.tt_bearing);
        speedTV = root.findViewById(R.id.tt_speed);
        cntTV = root.findViewById(R.id.tt_cnt);
    }

    /**
     * Subscribes and then sets the live fields to n/a, so values from an earlier session don't
     * show before the first sample arrives.
     */
    public void register() {
        broadcastManager.registerReceiver(this, intentFilter);
        updateViews(null);
    }

    public void unregister() {
        broadcastManager.unregisterReceiver(this);
        updateViews(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TrackMeConstants.BC_STOP.equals(action)) {
            // A stop broadcast ends the subscription only when its extra under the same key is
            // true; a missing extra reads as false and the broadcast is ignored.
            final boolean stopped = intent.getBooleanExtra(TrackMeConstants.BC_STOP, false);
            if (stopped) {
                unregister();
                updateViews(null);
            }
        } else if (TrackMeConstants.BC_DATA.equals(action)) {
            // A missing extra yields null, which updateViews shows as n/a.
            final TrackData data = (TrackData) intent.getSerializableExtra(TrackMeConstants.BC_DATA);

            updateViews(data);
        }
    }

    /**
     * With null, every live field gets the n/a string. Otherwise the timestamp, taken as epoch
     * milliseconds, is formatted with SDF_NICE, and each number is shown in plain Java string
     * form; for example, a latitude of 52.5 shows as "52.5".
     */
    private void updateViews(TrackData data) {
        if (data == null) {
            timestampTV.setText(R.string.na);
            latTV.setText(R.string.na);
            lonTV.setText(R.string.na);
            bearTV.setText(R.string.na);
            speedTV.setText(R.string.na);
            cntTV.setText(R.string.na);
        } else {
            final Date date = new Date(data.getTimestamp());
            timestampTV.setText(TrackMeConstants.SDF_NICE.format(date));
            latTV.setText(Double.toString(data.getLatitude()));
            lonTV.setText(Double.toString(data.getLongitude()));
            bearTV.setText(Float.toString(data.getBearing()));
            speedTV.setText(Integer.toString(data.getSpeed()));
            cntTV.setText(Long.toString(data.getCounter()));
        }
    }
}
