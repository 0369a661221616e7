/*
 * Runs the screen that starts and stops the tracking foreground service for the current log entry,
 * and after a stop lets the user finish that entry. The activity-scoped view model supplies the
 * track, entry and log, the running flag and the start-immediately request, and onAttach must
 * fetch it before onCreateView reads it. Every start or stop goes through handleTracking, which
 * first requires GPS, sends an intent to the tracking service, flips the running flag and redraws
 * the button. A stop opens a dialog that saves the edited entry to the model cache and pops back
 * to the logs list.
 */
package org.callera.trackme.ui.logs;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.TrackingService;
import org.callera.trackme.broadcast.LogBroadcastReceiver;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.DriversLogEntry.LogType;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

/**
 * The track, entry and log fields are read from the view model on each view creation, so the
 * service extras, the broadcast receiver and the finish dialog all work on the same objects.
 */
public class LoggingFragment extends Fragment implements TrackMeConstants {
    public static final String FRAGMENT_NAME = "LoggingFragment";

    private Track track = null;
    private DriversLogEntry entry = null;
    private DriversLog log = null;
    private FloatingActionButton startStopAction;
    private TrackMeViewModel viewModel = null;
    private LogBroadcastReceiver bcReceiver;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        track = viewModel.getCurrentTrack();
        entry = viewModel.getCurrentEntry();
        log = viewModel.getCurrentLog();

        root = inflater.inflate(R.layout.fragment_logging, container, false);
        startStopAction = root.findViewById(R.id.startStopFAB);
        startStopAction.setOnClickListener(this::handleTracking);
        // A null start-immediate value counts as false, and short-circuiting means the GPS check,
        // with its possible dialog, runs only when an immediate start was asked for and the
        // service is not already running.
        boolean startImmediate = viewModel.getStartImmediate() != null ? viewModel.getStartImmediate() : false;
        if (startImmediate && requestGpsService() && !viewModel.isServiceRunning()) {
            // root has no parent yet, so the snackbar hangs on the attached container
            handleTracking(container);
        } else {
            toggleButtonState(!viewModel.isServiceRunning());
        }

        // The receiver gets the same track, entry and log that are sent to the service;
        // onDestroyView unregisters it again when the view goes away.
        bcReceiver = new LogBroadcastReceiver(getActivity(), root, track, entry, log);
        bcReceiver.register();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bcReceiver != null)
            bcReceiver.unregister();
    }

    @Override
    public void onAttach(Context context) {
        // The view model comes from the activity, so it is shared with other fragments of that
        // activity; it is set before super.onAttach, and onCreateView depends on it being
        // non-null.
        if (viewModel == null)
            viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
        // leaveFragment resets both of these to null, so they stay set only until the screen is
        // left through it.
        viewModel.setBackPressedCallable(this::onBackPressed);
        viewModel.setDetailsFragment(FRAGMENT_NAME);
        super.onAttach(context);
    }

    /**
     * With no tracking running it leaves at once; otherwise it asks first, and Yes runs
     * handleTracking, which stops the service and opens the finish dialog whose OK leaves the
     * screen, while No keeps tracking. Both branches return false.
     */
    private Boolean onBackPressed() {
        if (!viewModel.isServiceRunning()) {
            leaveFragment();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.trackBackTitle);
            builder.setMessage(R.string.trackBackMessage);
            builder.setPositiveButton(R.string.yes,
                    (dialog, which) -> {
                        handleTracking(root);
                    });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return false;
    }

    private void handleTracking(View view) {
        if (!requestGpsService()) {
            Toast.makeText(getContext(), R.string.gps_not_active, Toast.LENGTH_LONG).show();
            return;
        }

        // running is the state before this click, so each later step acts toward the opposite
        // state: false starts the service, true stops it.
        boolean running = viewModel.isServiceRunning();
        Snackbar.make(view, (running ? "Stop" : "Start") + " TrackMe Service", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

        if (!running) {
            startTrackingService();
        } else {
            // The stop has to run before setServiceRunning below, because stopTrackingService
            // returns early once the flag already says the service is not running.
            stopTrackingService();
            showFinishDialog();
        }
        // Passing the old state draws the button for the new one, for example starting passes
        // false, which shows the red stop look.
        toggleButtonState(running);
        viewModel.setServiceRunning(!running);
    }

    /**
     * Track, entry, log and the do-not-track and adaptive flags travel as intent extras;
     * ContextCompat uses startForegroundService on newer platforms, which requires the service to
     * enter the foreground soon after starting.
     */
    private void startTrackingService() {
        Intent serviceIntent = new Intent(getContext(), TrackingService.class);
        serviceIntent.putExtra(EXTRA_TRACK, track);
        serviceIntent.putExtra(EXTRA_ENTRY, entry);
        serviceIntent.putExtra(EXTRA_LOG, log);
        serviceIntent.putExtra(EXTRA_DO_NOT_TRACK, viewModel.isDisableTracking());
        serviceIntent.putExtra(EXTRA_ADAPTIVE_TRACKING, viewModel.isAdaptiveTracking());
        serviceIntent.setAction(START_SERVICE_ACTION);
        ContextCompat.startForegroundService(getContext(), serviceIntent);
    }

    private void stopTrackingService() {
        // When the view model already marks the service stopped, nothing is sent and the receiver
        // stays registered.
        if (!viewModel.isServiceRunning()) {
            return;
        }
        Intent serviceIntent = new Intent(getContext(), TrackingService.class);
        // The stop request is a plain start, so the service need not enter the foreground first.
        serviceIntent.setAction(STOP_SERVICE_ACTION);
        getContext().startService(serviceIntent);
        // Once tracking stops, this view no longer gets log broadcasts, until the finish dialog is
        // cancelled.
        if (bcReceiver != null)
            bcReceiver.unregister();
    }

    /**
     * false gives the red close icon shown while tracking is active and true the green play icon
     * shown while stopped, so callers pass the negation of the current or new running state.
     */
    private void toggleButtonState(boolean running) {
        if (!running) {
            startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark, null)));
            startStopAction.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light, null)));
            startStopAction.setImageResource(android.R.drawable.ic_media_play);
        }

    }

    /**
     * Returns whether the GPS provider is on at this moment; when it is off it also opens a
     * non-cancelable dialog whose Yes opens the location settings, but turning GPS on there does
     * not change this call's false result, so the caller has already given up.
     */
    private boolean requestGpsService() {

        boolean enabled = false;
        // A null location manager is treated the same as GPS being off.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (!enabled) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.gps_not_active_message).setCancelable(false).setPositiveButton(R.string.yes,
                    (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.show();
        }
        return enabled;
    }

    private void showFinishDialog() {
        // Without both a log and an entry there is nothing to finish, so only an error is logged
        // and the screen stays open.
        if (log == null || entry == null) {
            Log.e("TM", "Cannot show the log entry dialog without any data");
            return;
        }
        View layout = this.getLayoutInflater().inflate(R.layout.log_finish_dialog, null);
        EditText distance = layout.findViewById(R.id.log_fdtv_distance);
        Spinner spType = layout.findViewById(R.id.log_fdsp_type);
        Spinner spDriver = layout.findViewById(R.id.log_fdsp_driver);
        EditText address = layout.findViewById(R.id.log_fdtv_address);
        EditText comment = layout.findViewById(R.id.log_fdtv_comment);

        distance.setText(Integer.toString(entry.getEndCounter()));
        address.setText(entry.getAddress());

        List<LogType> typeList = Arrays.asList(LogType.values());
        ArrayAdapter<LogType> typeAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, typeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);
        // indexOf gives -1 when the entry's type, or below its driver, is not in the list, and
        // that value goes to setSelection unchanged.
        int selected = typeList.indexOf(entry.getLogType());
        spType.setSelection(selected);

        List<String> drivers = log.getDrivers();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, drivers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDriver.setAdapter(adapter);
        selected = drivers.indexOf(entry.getDriver());
        spDriver.setSelection(selected);

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(R.string.title_log);
        // The car of the log is shown as the dialog message above the form.
        adb.setMessage(log.getCar());
        adb.setView(layout);
        adb.setCancelable(false);
        // The dialog is not cancelable, so OK or Cancel is the only way to close it; OK writes the
        // form back into the shared entry and log before saving and leaving.
        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Positive / OK clicked
            if (AlertDialog.BUTTON_POSITIVE == which) {
                // Empty or non-numeric text keeps the current counter.
                int distCnt = entry.getEndCounter();
                try {
                    distCnt = Integer.parseInt(distance.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Log.e("TM", "Invalid distance counter value");
                }
                entry.setEndCounter(distCnt);
                // The log's distance count follows the final end counter, so typing 12345 sets
                // both the entry's end counter and the log count to 12345.
                log.setCurrentDistanceCount(entry.getEndCounter());
                entry.setEndTime(new Date());
                entry.setAddress(address.getText().toString());
                entry.setComment(comment.getText().toString());
                entry.setLogType((LogType) spType.getSelectedItem());
                entry.setDriver((String) spDriver.getSelectedItem());
                log.setCurrentDistanceCount(entry.getEndCounter());
                ModelCache cache = ModelCache.getInstance(getContext());
                cache.addLogEntry(entry);
                cache.saveLogData();
                leaveFragment();
            }
        });
        adb.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            // Negative / CANCEL clicked: the view stays, and listens again for a new start
            bcReceiver.register();
        });


        AlertDialog d = adb.create();
        d.show();
    }

    /**
     * Clears the start request, fragment name and back handler from the shared view model, so a
     * later visit does not auto-start and no stale back handler points here, then pops back to the
     * logs list while keeping that list on the stack.
     */
    private void leaveFragment() {
        viewModel.setStartImmediate(null);
        viewModel.setDetailsFragment(null);
        viewModel.setBackPressedCallable(null);
        NavController homeNavController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        homeNavController.popBackStack(R.id.navigation_logs, false);
    }
}
