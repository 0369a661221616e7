/*
 * Runs tracking for a driver's log entry on the tracking screen. The entry and log are read from
 * the intent extras and passed to the broadcast receiver and to the tracking service intent. The
 * receiver is built from those fields, so they must be read before it is created. Stopping opens a
 * finish dialog that copies the entered values into the entry, stores and saves the log data
 * through ModelCache, and then opens TrackMeActivity on the logs tab.
 */
package org.callera.trackme.ui.logs;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeActivity;
import org.callera.trackme.broadcast.LogBroadcastReceiver;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.ui.track.TrackingActivity;

public class LoggingActivity	extends TrackingActivity {
	/**
	 * The entry being recorded; it stays null until the intent extras are read, and showDialog
	 * does nothing while it or log is null.
	 */
	private DriversLogEntry entry = null;
	private DriversLog log = null;

	@Override
	protected int getActivityLayoutId() {
		return R.layout.activity_logging;
	}

	@Override
	protected void handleActivityExtras() {
		super.handleActivityExtras();
		// A missing extra leaves the field null; an extra of another type makes the cast throw
		// ClassCastException.
		this.entry = (DriversLogEntry) getIntent().getSerializableExtra(EXTRA_ENTRY);
		this.log = (DriversLog) getIntent().getSerializableExtra(EXTRA_LOG);
	}

	@Override
	protected BroadcastReceiver createBroadcastReceiver() {
		// The receiver holds the same entry and log objects that the dialog later edits and saves.
		LogBroadcastReceiver bcr = new LogBroadcastReceiver(this, this.track, this.entry, this.log);
		bcr.register();
		return bcr;
	}

	@Override
	protected void unregisterBroadcastReceiver() {
		// Skips unregistering when no receiver was ever created.
		if (bcReceiver!=null)
			((LogBroadcastReceiver) this.bcReceiver).unregister();
	}

	@Override
	protected void handleOnBackPressed() {
		handleTracking(null);
	}

	@Override
	protected void handleStopTracking(View view) {
		// Stopping only opens the dialog; the entry is saved only when OK is pressed.
		showDialog();
	}

	@Override
	protected void configureTrackingService(Intent serviceIntent) {
		// The service gets the same entry and log as extras.
		serviceIntent.putExtra(EXTRA_ENTRY, this.entry);
		serviceIntent.putExtra(EXTRA_LOG, this.log);
	}

	private void showDialog() {
		if (this.log==null || this.entry==null) {
			Log.e("TM", "Cannot show the log entry dialog without any data");
			return;
		}
		View layout = getLayoutInflater().inflate(R.layout.log_finish_dialog, null);
		final EditText distance = layout.findViewById(R.id.log_fdtv_distance);
		final Spinner spType = layout.findViewById(R.id.log_fdsp_type);
		final Spinner spDriver = layout.findViewById(R.id.log_fdsp_driver);
		final EditText address = layout.findViewById(R.id.log_fdtv_address);
		final EditText comment = layout.findViewById(R.id.log_fdtv_comment);
		// The distance field starts at the entry's current end counter, e.g. 12345, so confirming
		// without editing keeps it.
		distance.setText(Integer.toString(entry.getEndCounter()));
		address.setText(entry.getAddress());

		// set log entry type
		List<DriversLogEntry.LogType> typeList = Arrays.asList(DriversLogEntry.LogType.values());
		ArrayAdapter<DriversLogEntry.LogType> typeAdapter = new ArrayAdapter<DriversLogEntry.LogType>(this, android.R.layout.simple_spinner_item, typeList);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(typeAdapter);
		// Preselects the entry's current type; the driver spinner below is preselected the same
		// way.
		final int selectedType = typeList.indexOf(entry.getLogType());
		spType.setSelection(selectedType);

		List<String> drivers = log.getDrivers();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, drivers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spDriver.setAdapter(adapter);
		final int selectedDriver = drivers.indexOf(entry.getDriver());
		spDriver.setSelection(selectedDriver);

		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.title_log);
		adb.setMessage(log.getCar());
		adb.setView(layout);
		adb.setCancelable(false);
		adb.setPositiveButton(android.R.string.ok, (DialogInterface di, int w) -> {
			if (DialogInterface.BUTTON_POSITIVE==w) {
				String distString = distance.getText().toString();
				// keep the current counter if the entered value is not a number
				int distCnt = entry.getEndCounter();
				try {
					// Trimming lets " 12500 " parse as 12500; text like "abc" keeps the previous
					// counter.
					distCnt = Integer.parseInt(distString.trim());
				} catch (NumberFormatException e) {
					Log.e("TM", "Invalid distance counter value");
				}
				entry.setEndCounter(distCnt);
				log.setCurrentDistanceCount(entry.getEndCounter());
				entry.setAddress(address.getText().toString());
				entry.setComment(comment.getText().toString());
				entry.setLogType((DriversLogEntry.LogType) spType.getSelectedItem());
				entry.setDriver((String) spDriver.getSelectedItem());
				log.setCurrentDistanceCount(entry.getEndCounter());
				// The end time is the moment OK is pressed.
				entry.setEndTime(new Date());
				// Saved only after every field has been copied from the dialog and the entry is handed on.
				ModelCache.getInstance(this).addLogEntry(entry);
				ModelCache.getInstance(this).saveLogData();
				Intent intent = new Intent(this, TrackMeActivity.class);
				// Tells TrackMeActivity to open the logs navigation item.
				intent.putExtra(EXTRA_NAV_MENU_ID, R.id.navigation_logs);
				startActivity(intent);
			}
		});
		// Cancel closes the dialog and leaves the entry unchanged.
		adb.setNegativeButton(android.R.string.cancel,(DialogInterface di, int w) -> {} );
		final AlertDialog d = adb.create();
		d.show();
	}

}
