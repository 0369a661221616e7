/*
 * Shared constants for the app: keys for intent extras and preferences with their default values,
 * the service start and stop action names, broadcast names, MIME types, and shared date and number
 * formats. The one method, getTags, builds the tag list for a Track.
 */
package org.callera.trackme;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.callera.trackme.model.Track;

/**
 * Application constants.
 */
public interface TrackMeConstants {
    int LOCATION_PERMISSION = 1;

    String EXTRA_TRACK = "tm.extra.TRACK";
    String EXTRA_START_IMMEDIATE = "tm.extra.START";
    String EXTRA_START_TAG = "tm.extra.TAG";
    String EXTRA_NAV_MENU_ID = "tm.extra.NAV_MENU";
    String EXTRA_ENTRY = "tm.extra.ENTRY";
    String EXTRA_RUNNING = "tm.extra.RUNNING";
    String EXTRA_DO_NOT_TRACK = "tm.extra.NO_TRACK";
    String EXTRA_ADAPTIVE_TRACKING = "tm.extra.ADAPTIVE_TRACKING";

    String PREF_KEY_TAG = "tm.tag";
    String PREF_KEY_HOST = "tm.host";
    String PREF_KEY_PROTOCOL = "tm.protocol";
    String PREF_KEY_CURRENT_LOG = "tm.currentLog";

    String PREF_DEFAULT_TAG = "car";
    String PREF_DEFAULT_PROTOCOL = "https";
    String PREF_DEFAULT_HOST = "tracking.example/trackme";

    String START_SERVICE_ACTION = "tm.action.startTracking";
    String STOP_SERVICE_ACTION = "tm.action.stopTracking";

    String BC_DATA = "tm.bc.DATA";
    String BC_STOP = "tm.bc.DATA_STOPPED";
    String BC_DISTANCE = "tm.bc.DISTANCE";
    String EXTRA_LOG = "tm.extra.LOG";

    String MIME_CSV = "application/csv";
    String MIME_LINK = "text/plain";

    /**
     * The quoted T is a literal separator between the date and the time, and no time zone is
     * written, so the result reads in the device's local time.
     */
    SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat SDF_NICE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat SDF_NICE_NO_SECS = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat SDF_NOSECS_NODATE = new SimpleDateFormat("HH:mm");
    SimpleDateFormat SDF_NOSECS_DATEEND = new SimpleDateFormat("HH:mm yyyy-MM-dd");

    /**
     * The '#' digits drop trailing zeros. DOUBLE_FORMAT keeps up to six fraction digits, so 1.5
     * gives "1.5" and 0.1234567 gives "0.123457". FLOAT_FORMAT keeps two, so 3.14159 gives "3.14".
     */
    DecimalFormat DOUBLE_FORMAT = new DecimalFormat("#.######");
    DecimalFormat FLOAT_FORMAT = new DecimalFormat("#.##");

    /**
     * Returns a new list with the track's type first and then its tag, skipping either one when it
     * is null or empty. A null track gives an empty list. If the type and the tag are equal, the
     * value appears twice.
     */
    static List<String> getTags(Track track) {
        List<String> tags = new ArrayList<>(2);
        if (track == null) {
            return tags;
        }
        if (track.getType() != null && !track.getType().isEmpty()) {
            tags.add(track.getType());
        }
        if (track.getTag() != null && !track.getTag().isEmpty()) {
            tags.add(track.getTag());
        }
        return tags;
    }
}
