package org.callera.trackme.ui.track;

import android.content.BroadcastReceiver;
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

import org.callera.trackme.R;
import org.callera.trackme.TrackMeActivity;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.TrackingService;
import org.callera.trackme.broadcast.TrackBroadcastReceiver;
import org.callera.trackme.model.Track;

/**
 * This class handles the "Record a new Trip" screen. It lets you start and stop a trip
 * by starting and stopping the tracking service. It doesn't do the actual tracking though.
 *
 * the view just shows a FAB with start and while tracking the FAB changes to stop;
 * stopping returns to the main screen
 *
 */
public class TrackingActivity extends AppCompatActivity implements TrackMeConstants
{

    /**
     * Holds the state this activity believes the service is in. It starts from the
     * EXTRA_RUNNING extra, or from the saved state after a configuration change, and flips
     * on each start or stop.
     */
    protected boolean       serviceRunning = false;
    protected BroadcastReceiver bcReceiver;
    protected Track         track          = null;

    private FloatingActionButton startStopAction;
    private ActionBar            supportActionBar;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The track is still null here; it is read from the intent just below.
        Log.i( "TM", "Create Tracking Service onCreate " + track );
        setContentView( getActivityLayoutId() );
        // Runs before the start logic, so an immediately started service already gets the track.
        handleActivityExtras();
        // If EXTRA_START_IMMEDIATE is missing it defaults to true, so a plain launch starts recording
        // at once.
        boolean startImmediate = getIntent().getBooleanExtra( EXTRA_START_IMMEDIATE, true );

        serviceRunning = savedInstanceState != null ? savedInstanceState.getBoolean( EXTRA_RUNNING )
                                                    : getIntent().getBooleanExtra( EXTRA_RUNNING, false );

        Toolbar toolbar = findViewById( R.id.tracking_toolbar );
        setSupportActionBar( toolbar );
        supportActionBar = getSupportActionBar();
        // Up is shown until tracking starts
        if ( supportActionBar != null )
        {
            supportActionBar.setDisplayHomeAsUpEnabled( true );
        }
        startStopAction = findViewById( R.id.startStopFAB );
        startStopAction.setOnClickListener( this::handleTracking );

        // When GPS is off, requestGpsService also shows the settings dialog, and the immediate
        // start is skipped. The user then starts tracking with the button.
        if ( startImmediate && requestGpsService() && !serviceRunning )
        {
            // A view is passed so that handleTracking takes its Snackbar branch.
            // start tracking without one more click
            handleTracking( startStopAction );
        }
        else if ( serviceRunning )
        {
            // the running service gets the stop look
            toggleButtonState( false );
        }
        // activate broadcast receiver; subclasses may provide their own
        bcReceiver = createBroadcastReceiver();
    }

    /**
     * Leaving asks for confirmation. "Yes" stops the service before the default back handling
     * runs.
     */
    @Override
    public void onBackPressed()
    {
        // are you sure dialog
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( R.string.trackBackTitle );
        builder.setMessage( R.string.trackBackMessage );
        builder.setPositiveButton( R.string.yes, ( dialog, id ) ->
        {
            stopTrackingService();
            handleOnBackPressed();
        } );
        builder.setNegativeButton( R.string.no, ( dialog, id ) ->
        {
            // User cancelled the dialog...
        } );

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        Log.d( "TM", "Stop Tracking Service onDestroy" );
        // in case of back press it's ok, but in case of shutdowns without stop we need to clean up
        // best effort to close things nice; a configuration change keeps the service running for
        // the recreated activity
        if ( !isChangingConfigurations() )
        {
            stopTrackingService();
        }
        // the receiver is registered on every create
        unregisterBroadcastReceiver();
        // at the end kill what's missing
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putBoolean( EXTRA_RUNNING, serviceRunning );
    }

    // called from startStop button
    protected void handleTracking( View view )
    {
        // With GPS off, neither the service state nor the button changes.
        if ( !requestGpsService() )
        {
            Toast.makeText( this, R.string.gps_not_active, Toast.LENGTH_LONG ).show();
            return;
        }
        String action = "";

        action += (serviceRunning ? "Stop" : "Start");
        action += " TrackMe Service";
        if ( view != null )
        {
             Snackbar.make( view, action, Snackbar.LENGTH_LONG )
                     .setAction( "Action", null).show();
        }
        if ( !serviceRunning )
        {
            // start the background service
            startTrackingService();
        }
        else
        {
            // stop the background service
            stopTrackingService();
            // After a stop, the main screen is opened.
            handleStopTracking( view );
        }
        // Gets the state from before the flip below. Passing true (the service was running) shows
        // the play button again.
        toggleButtonState( serviceRunning );
        // remember the new service state
        serviceRunning = !serviceRunning;
    }

    // called by default onBackPressed
    protected void handleOnBackPressed()
    {
        super.onBackPressed();
    }

    protected void handleActivityExtras()
    {
        // get the track object
        track = (Track) getIntent().getSerializableExtra( EXTRA_TRACK );
    }

    protected int getActivityLayoutId()
    {
        return R.layout.activity_tracking;
    }

    // closing on stop
    protected void handleStopTracking( View view )
    {
        Intent intent = new Intent( this, TrackMeActivity.class );

        startActivity( intent );
    }

    /**
     * An override must return a TrackBroadcastReceiver or null, because
     * unregisterBroadcastReceiver casts to that type.
     */
    protected BroadcastReceiver createBroadcastReceiver()
    {
        TrackBroadcastReceiver bcr = new TrackBroadcastReceiver( this, track );

        bcr.register();
        return bcr;
    }

    protected void configureTrackingService( Intent intent )
    {
        // hook for subclasses to add extras to the service intent
    }

    protected void unregisterBroadcastReceiver()
    {
        if ( bcReceiver != null )
        {
            ((TrackBroadcastReceiver) bcReceiver).unregister();
        }
    }

    private void startTrackingService()
    {
        Intent serviceIntent = new Intent( this, TrackingService.class );

        serviceIntent.putExtra( EXTRA_TRACK, this.track );
        // The track extra is added before this hook, so a subclass can add extras or replace it.
        configureTrackingService( serviceIntent );
        // The action is set after the hook, so it overrides any action set there.
        serviceIntent.setAction( START_SERVICE_ACTION );
        ContextCompat.startForegroundService( this, serviceIntent );
    }

    private void stopTrackingService()
    {
        if ( serviceRunning )
        {
            Intent serviceIntent = new Intent( this, TrackingService.class );

            serviceIntent.setAction( STOP_SERVICE_ACTION );
            // The stop is sent as a plain start command that carries the stop action, so the
            // service need not enter the foreground before it stops.
            startService( serviceIntent );
            // TrackingService has been stopped
            unregisterBroadcastReceiver();
        }
    }

    /**
     * false (service about to start) shows a red cancel icon and hides Up. true shows a green play
     * icon and shows Up again.
     */
    private void toggleButtonState( boolean stop )
    {
        if ( !stop )
        {
            startStopAction.setBackgroundTintList(
                    ColorStateList.valueOf( getResources().getColor( android.R.color.holo_red_dark, null ) ) );
            startStopAction.setImageResource( android.R.drawable.ic_menu_close_clear_cancel );
        }
        else
        {
            startStopAction.setBackgroundTintList(
                    ColorStateList.valueOf( getResources().getColor( android.R.color.holo_green_light, null ) ) );
            startStopAction.setImageResource( android.R.drawable.ic_media_play );
        }
        if ( supportActionBar != null )
        {
            supportActionBar.setDisplayHomeAsUpEnabled( stop );
        }
    }

    /**
     * Returns whether the GPS provider is enabled; a missing LocationManager counts as disabled.
     * When disabled, it also shows a non-cancelable dialog that offers the location settings.
     */
    private boolean requestGpsService()
    {
        //Check if GPS is enabled or not and Display Location settings Alert.
        final LocationManager manager   = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean               isEnabled = manager != null && manager.isProviderEnabled( LocationManager.GPS_PROVIDER );

        if ( !isEnabled )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );

            builder.setMessage( R.string.gps_not_active_message )
                    .setCancelable( false )
                    .setPositiveButton( R.string.yes, ( dialog, id ) ->
                    {
                        // traverse to settings for location
                        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );

                        startActivity( intent );
                    } )
                    .setNegativeButton( R.string.no, ( dialog, id ) ->
                    {
                        dialog.cancel();
                    } );

            AlertDialog alert = builder.create();

            alert.show();
        }
        return isEnabled;
    }
}
