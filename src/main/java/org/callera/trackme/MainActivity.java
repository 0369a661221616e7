package org.callera.trackme;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.callera.trackme.adapter.OnTrackSelection;
import org.callera.trackme.adapter.TrackItemTouchHelper;
import org.callera.trackme.adapter.TrackListAdapter;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.ui.track.TrackDetailActivity;
import org.callera.trackme.ui.track.TrackingActivity;

/**
 * Main screen listing tracks; swiping an item left removes it and offers an undo, and the add
 * button opens a dialog that creates a track and starts tracking it.
 */
public class MainActivity extends AppCompatActivity implements TrackItemTouchHelper.RecyclerItemTouchHelperListener, OnTrackSelection {
	
	private TrackListAdapter trackListAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		requestLocationPermissions();
		final FloatingActionButton addTrackButton = findViewById(R.id.add_track);
		addTrackButton.setOnClickListener(v -> showDialog(v));
		
		// Instantiate the track list view
		RecyclerView trackList = findViewById(R.id.track_list);
		registerForContextMenu(trackList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		trackListAdapter = new TrackListAdapter(this, this);
		trackList.setAdapter(trackListAdapter);
		
		// Add swiping callback (swiping left removes a track).
		ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new TrackItemTouchHelper(0, ItemTouchHelper.LEFT, this);
		new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(trackList);
	}
	
	
	/**
	 * Context menu is created when the long or right/context click was performed on one of the
	 * recycler view items. Only the default handling is applied.
	 *
	 * @param menu the menu view to be created
	 * @param v the android view which triggers the context menu
	 * @param menuInfo the additional menu info that was provided by the context menu creation trigger
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Inflates the main options menu
	 * @param menu the menu to fill
	 * @return true if the menu will be displayed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The item's intent opens the tag screen when onOptionsItemSelected leaves it unconsumed.
		menu.findItem(R.id.custom_tag).setIntent(new Intent(this, TagActivity.class));
		return true;
	}
	
	
	/**
	 * Handle the menu selection
	 *
	 * @param item selected menu item
	 * @return true if the menu will be processed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			return true;
		}
		
		if (id == R.id.action_about) {
			return true;
		}
		
		// Returning false leaves this item unconsumed, so its intent opens TagActivity.
		if (id == R.id.custom_tag) {
			return false;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Handle the menu selected from the context view
	 * @param item the item that has triggered the menu
	 * @return boolean true if the menu was handled
	 */
	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Handles the result of the location permission request
	 *
	 * @param requestCode the code that was requested
	 * @param permissions the permissions that were involved
	 * @param grantResults the granted results for each permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// LOCATION_PERMISSION is the code passed in requestLocationPermissions; other codes go
		// only to the superclass.
		if (requestCode == TrackMeConstants.LOCATION_PERMISSION) {
			// An empty result array means the request was interrupted, so it is treated like a
			// denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Re-runs the check; once the permission is granted, nothing further is requested.
				requestLocationPermissions();
			} else {
				Toast.makeText(this, R.string.gps_permission_not_granted, Toast.LENGTH_SHORT)
					.show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Request the GPS permissions
	 */
	private void requestLocationPermissions() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				TrackMeConstants.LOCATION_PERMISSION);
		}
	}
	
	/**
	 * callback when item was swiped, will remove from list and runs the Undo that was offered
	 *
	 * @param viewHolder the view that was affected by the swipe
	 * @param direction the direction of the swipe (left, right)
	 * @param position the position of the swiped item
	 */
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
			if (viewHolder instanceof TrackListAdapter.TrackListHolder) {
				int removedPosition = viewHolder.getAdapterPosition();
				Track removed = trackListAdapter.removeTrack(removedPosition);
				String name = "Nothing";
				if (removed != null) {
					trackListAdapter.notifyItemRemoved(removedPosition);
					name = removed.getName();
				}
			
				Snackbar snackbar = Snackbar.make(viewHolder.itemView,
					String.format("Custom tag '%s' was removed!", name), Snackbar.LENGTH_LONG);
				snackbar.setAction("UNDO", v -> {
					trackListAdapter.addTrack(removed);
					trackListAdapter.notifyItemInserted(trackListAdapter.getItemCount() - 1);
				});
				snackbar.setActionTextColor(Color.YELLOW);
				snackbar.show();
			}
	}
	
	/**
	 * A long press on a track opens its details.
	 *
	 * @param track the selected track
	 * @param position the position of the track in the list
	 */
	@Override
	public void trackSelected(Track track, int position) {
		Intent detailIntent = new Intent(this, TrackDetailActivity.class);
		detailIntent.putExtra(TrackMeConstants.EXTRA_TRACK, track);
		startActivity(detailIntent);
	}
	
	/**
	 * Callback for removing the item, does not do anything.
	 *
	 * @param viewHolder the view holding the item
	 * @param position the position of the recycler view item in the list
	 */
	@Override
	public void onRemove(RecyclerView.ViewHolder viewHolder, int position) {
	
	}
	
	/**
	 * Custom dialog to create a new track, opens the tracking view on confirmation
	 *
	 * @param view the current view that called the dialog
	 */
	private void showDialog(final View view) {
		String defaultType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
			.getString(TrackMeConstants.PREF_KEY_TAG, TrackMeConstants.PREF_DEFAULT_TAG);
		View layout = getLayoutInflater().inflate(R.layout.track_dialog, null);
		final EditText etName = layout.findViewById(R.id.track_dtv_name);
		final EditText etFilename = layout.findViewById(R.id.log_dtv_distance);
		final Spinner spCustomTag = layout.findViewById(R.id.log_dsp_customTag);
		final CheckBox chStartImmediate = layout.findViewById(R.id.track_dc_start);
		// The track gets a random UUID id before the dialog shows; cancelling simply drops this
		// object.
		final Track track = new Track();
		UUID uuid = UUID.randomUUID();
		track.setId(uuid.toString());
		String name = TrackMeConstants.SDF.format(new Date());
		etName.setText(name);
		// The file name is the timestamp name plus ".csv", e.g. a name "X" gives "X.csv".
		etFilename.setText(name + ".csv");
		ModelCache cache = ModelCache.getInstance(this);
		// With no custom tags the spinner is empty, its selected item is null, and the track's tag
		// becomes "".
		List<String> tags = cache.getAllCustomTags().stream().map(t -> t.getName()).collect(Collectors.toList());
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tags);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCustomTag.setAdapter(spinnerAdapter);
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.trackTitle);
		adb.setMessage(R.string.trackMessage);
		adb.setView(layout);
		// The dialog closes only through OK or Cancel, not through back or an outside touch.
		adb.setCancelable(false);
		adb.setPositiveButton(android.R.string.ok, (DialogInterface di, int w) -> {
			if (DialogInterface.BUTTON_POSITIVE == w) {
				track.setName(etName.getText().toString());
				track.setFileName(etFilename.getText().toString());
				String tag = null;
				if (spCustomTag.getSelectedItem()!=null) {
					tag=spCustomTag.getSelectedItem().toString();
				}
				track.setTag(tag == null ? "" : tag);
				track.setType(defaultType != null? defaultType: "");
				trackListAdapter.addTrack(track);
				trackListAdapter.notifyDataSetChanged();
				Intent trackingIntent = new Intent(this, TrackingActivity.class);
				// These extra keys must match the ones the tracking screen reads; START carries
				// the checkbox state.
				trackingIntent.putExtra(TrackMeConstants.EXTRA_TRACK, track);
				trackingIntent.putExtra(TrackMeConstants.EXTRA_START_IMMEDIATE, chStartImmediate.isChecked());
				startActivity(trackingIntent);
			}
		});
		adb.setNegativeButton(android.R.string.cancel, (DialogInterface di, int w) -> {
		});
		final AlertDialog ad = adb.create();
		ad.show();
	}
}
