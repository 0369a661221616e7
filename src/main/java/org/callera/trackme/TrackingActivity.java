/*
 * Starts and stops a tracking service for the Track passed in the launching intent, with one
 * floating button doing both. Before a start it checks that the GPS provider is on; if not, it
 * offers the location settings. The serviceRunning flag records whether this activity started the
 * service. It survives configuration changes through the saved state, and onDestroy and the stop
 * path read it. A TrackBroadcastReceiver built for the same track is registered in onCreate and
 * unregistered on stop and on destroy.
 */
package org.callera.trackme;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.callera.trackme.broadcast.TrackBroadcastReceiver;
import org.callera.trackme.model.Track;

public class TrackingActivity extends AppCompatActivity implements TrackMeConstants {

    private ActionBar supportActionBar;
    private FloatingActionButton startStopAction;
    private boolean serviceRunning = false;
    private Track track = null;
    private TrackBroadcastReceiver bcReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("TM","Create Tracking Service onCreate " + track );
        setContentView(R.layout.activity_tracking);

        // The track may be null if the extra is absent; it is passed as is to both the service and
        // the receiver.
        track = (Track) getIntent().getSerializableExtra(EXTRA_TRACK);
        // The default is true, so a launch without this extra starts tracking at once.
        boolean startImmediate = getIntent().getBooleanExtra(EXTRA_START_IMMEDIATE, true);
        // After a configuration change, the service runs on in the state that was saved.
        serviceRunning = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_RUNNING);

        final Toolbar toolbar = findViewById(R.id.tracking_toolbar);
        this.setSupportActionBar(toolbar);
        this.supportActionBar = getSupportActionBar();
        // Up is shown until tracking starts.
        if (this.supportActionBar != null) {
            this.supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        startStopAction = findViewById(R.id.startStopFAB);
        startStopAction.setOnClickListener(this::handleTracking);

        // The GPS check runs first, so a disabled provider shows its dialog even when no start
        // follows. Example: after recreation with running=true, the first test fails and the else
        // branch restores the stop look.
        if (startImmediate && requestGpsService() && !serviceRunning) {
            handleTracking(startStopAction);
        } else if (serviceRunning) {
            toggleButtonState(false);
        }

        // Registered on every create. It is unregistered when a running service is stopped, and
        // at the latest when the activity is destroyed.
        bcReceiver = new TrackBroadcastReceiver(this, track);
        bcReceiver.register();
    }

    @Override
    protected void onDestroy() {
        Log.d("TM","Stop Tracking Service onDestroy");
        // Does nothing unless this activity started the service. A configuration change keeps it
        // running for the recreated activity.
        if (!isChangingConfigurations()) {
            stopTrackingService();
        }
        bcReceiver.unregister();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_RUNNING, this.serviceRunning);
    }

    private void handleTracking(final View view) {
        if (!requestGpsService()) {
            Toast.makeText(this, R.string.gps_not_active, Toast.LENGTH_LONG).show();
            return;
        }
        // The text is chosen from the state before the click, so a running service shows "Stop".
        String status = this.serviceRunning ? "Stop" : "Start";
        Snackbar.make(view, status + " TrackMe Service", Snackbar.LENGTH_LONG)
                .setAction("Action", null)
                .show();
        if (!this.serviceRunning) {
            startTrackingService();
        } else {
            stopTrackingService();
            // After stopping, the user is sent back to the main screen.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // The button is set from the old state before the flag flips. Example: with running=false
        // the button turns red with the close icon and Up is hidden; the flag then becomes true.
        toggleButtonState(this.serviceRunning);
        this.serviceRunning = !this.serviceRunning;
    }

    private void startTrackingService() {
        Intent serviceIntent = new Intent(this, TrackingService.class);
        serviceIntent.putExtra(EXTRA_TRACK, this.track);
        serviceIntent.putExtra(EXTRA_START_TAG, "test");
        serviceIntent.setAction(START_SERVICE_ACTION);
        // A start goes through startForegroundService; the service then enters the foreground.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * The guard sends no stop intent when the service was never started from here.
     */
    private void stopTrackingService() {
        if (this.serviceRunning) {
            Intent serviceIntent = new Intent(this, TrackingService.class);
            serviceIntent.setAction(STOP_SERVICE_ACTION);
            // A plain start: the service stops without entering the foreground again.
            startService(serviceIntent);
            if (null!=this.bcReceiver) {
                this.bcReceiver.unregister();
            }
        }
    }

    /**
     * The argument is the state before the switch: false shows the red stop look and hides Up, and
     * true shows the green play look and shows Up.
     */
    private void toggleButtonState(boolean running) {
        if (!running) {
            startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark, null)));
            startStopAction.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light, null)));
            startStopAction.setImageResource(android.R.drawable.ic_media_play);
        }
        if (this.supportActionBar != null) {
            this.supportActionBar.setDisplayHomeAsUpEnabled(running);
        }

    }

    /**
     * Returns the provider state at call time without waiting for the dialog. A missing
     * LocationManager counts as disabled, so the result is false.
     */
    private boolean requestGpsService() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = null != manager && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gps_not_active_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(R.string.no,
                            (dialog, which) -> dialog.cancel()
                    );
            final AlertDialog alert = builder.create();
            alert.show();
        }
        return gpsEnabled;
    }

}
