/*
 * A started foreground service records a Track's locations, driven by intents carrying a start or
 * stop action. A start builds a LocationHandler on first use, shows a persistent notification that
 * opens TrackMeActivity, and passes the track to the handler. The running flag makes further start
 * intents return early. A stop halts the handler and ends the service. Binding is not supported.
 */
package org.callera.trackme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.callera.trackme.location.LocationHandler;
import org.callera.trackme.model.Track;

/**
 * Background tracking service.
 */
public class TrackingService extends Service implements TrackMeConstants {
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match.
     */
    public static final String CHANNEL_ID = "TrackingServiceChannel";

    // Location handling
    private LocationHandler locationHandler;
    /**
     * Set only after startTracking returns and cleared on stop, so it also turns away a repeated
     * start while one track is being recorded.
     */
    private boolean running = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Track track = (Track) intent.getSerializableExtra(EXTRA_TRACK);
        String action = intent.getAction();
        // The action is checked before the track because a stop request needs no track. Early
        // returns, but the one for a missing file name, ask the system to redeliver the intent.
        if (action == null) {
            Log.e("TM", "TrackingService received null action");
            return START_REDELIVER_INTENT;
        }
        if (!STOP_SERVICE_ACTION.equals(action) && track == null) {
            Log.e("TM", "TrackingService received null track");
            return START_REDELIVER_INTENT;
        }
        Log.d("TM", "TrackingService start command with action " + action);
        // There is no default branch, so any other action does nothing and falls through to
        // START_NOT_STICKY.
        switch (action) {
            case START_SERVICE_ACTION:
                if (running) {
                    Log.i("TM", "TrackingService is already running. Returning ...");
                    return START_REDELIVER_INTENT;
                }
                boolean doNotTrack = intent.getBooleanExtra(EXTRA_DO_NOT_TRACK, false);
                boolean adaptiveTracking = intent.getBooleanExtra(EXTRA_ADAPTIVE_TRACKING, false);
                // The handler is built once per service instance, so the do-not-track and adaptive
                // flags come only from the first start intent. Later starts on the same instance
                // ignore their own flags.
                if (locationHandler == null) {
                    Log.d("TM", "TrackingService initialize LocationHandler");
                    locationHandler = new LocationHandler(this, doNotTrack);
                    locationHandler.initialize();
                    locationHandler.setAdaptiveTracking(adaptiveTracking);
                }
                String fileName = track.getFileName();
                if (fileName == null) {
                    Log.e("TM", "TrackingService received null file name");
                    // Started as a foreground service, it must enter the foreground before it
                    // stops itself; the bad intent is not delivered again.
                    startForeground(1, getNotification());
                    stopForeground(true);
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // Notification id 1 is shared with the missing-file-name path, so both paths use
                // one notification slot.
                Notification notification = getNotification();
                startForeground(1, notification);
                locationHandler.startTracking(track);
                running = true;
                break;
            // Even when no handler was ever built, a stop request still leaves the foreground and
            // ends the service.
            case STOP_SERVICE_ACTION:
                if (locationHandler != null) {
                    locationHandler.stopTracking();
                }
                stopForeground(true);
                stopSelf();
                running = false;
                Log.d("TM", "TrackingService stopped tracking");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is controlled only through
        // start intents.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and on older versions the builder's
        // channel id has no effect. Creating a channel whose id already exists makes no new
        // channel, so this call can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "TrackMe Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Request code 0 together with FLAG_UPDATE_CURRENT means each call returns the same
     * PendingIntent with its intent updated, rather than adding a new one.
     */
    private PendingIntent createPendingIntent() {
        Intent i = new Intent(getApplicationContext(), TrackMeActivity.class);
        return PendingIntent.getActivity(getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the notification given to startForeground. setOngoing keeps the user from swiping it
     * away while the service runs.
     */
    private Notification getNotification() {
        createNotificationChannel();
        PendingIntent pendingIntent = createPendingIntent();

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.notificationHeader))
                .setContentText(getResources().getString(R.string.notificationContent))
                .setSmallIcon(R.drawable.ic_stat_highway)
                .setContentIntent(pendingIntent)
                .setOngoing(true) // make notification persistent
                .build();
    }
}
