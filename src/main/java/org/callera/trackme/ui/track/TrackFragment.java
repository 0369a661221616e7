package org.callera.trackme.ui.track;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.adapter.OnTrackSelection;
import org.callera.trackme.adapter.TrackItemTouchHelper;
import org.callera.trackme.adapter.TrackListAdapter;
import org.callera.trackme.adapter.TrackListAdapter.TrackListHolder;
import org.callera.trackme.model.CustomTag;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

/**
 * simple {@link Fragment} subclass to show a list of tracked data.
 */
public class TrackFragment extends Fragment implements TrackItemTouchHelper.RecyclerItemTouchHelperListener, OnTrackSelection, TrackMeConstants
{
  private TrackListAdapter trackListAdapter;
  private TrackMeViewModel viewModel = null;
  
  /**
   * Inflate a view for tracked data.<br/>
   * Called by the Android framework again and again...
   * 
   * @param inflater - The {@link LayoutInflater} need to inflate a View
   * @param container - The parent ViewGroup
   * @param savedInstanceState - The state of a previous instance
   * @return View - The created view
   */
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.fragment_tracks, container, false);
    Context context = root.getContext();

    // TrackingFragment sets this name when it attaches and clears it when it leaves. While it is
    // set, the list redirects straight back to tracking, so an active session is resumed. The list
    // view is still built and returned.
    if(TrackingFragment.FRAGMENT_NAME.equals(viewModel.getDetailsFragment()))
    {
      // return to the tracking view if it is still the active details fragment
      NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
      navController.navigate(TrackFragmentDirections.startTracking());
    }
    setHasOptionsMenu(true);

    // setup button for adding a new track and show dialog for entering details of the track
    FloatingActionButton addTrackButton = root.findViewById(R.id.add_track);
    addTrackButton.setOnClickListener(v -> showDialog(v, context));
    
    RecyclerView trackList = root.findViewById(R.id.track_list);
    trackList.setLayoutManager(new LinearLayoutManager(context));
    // The adapter is kept in a field because the swipe, remove and dialog callbacks all use it.
    trackList.setAdapter(trackListAdapter = new TrackListAdapter(root.getContext(), this));
    // No drag directions (0) are registered, and left is the only swipe direction.
    ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new TrackItemTouchHelper(0, ItemTouchHelper.LEFT, this);
    new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(trackList);

    return root;
  }
  
  /**
   * Called before onCreateView.
   * @param context - The fragment context
   */
  @Override
  public void onAttach(@NonNull Context context)
  {
    if(viewModel == null)
    {
      viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
    }
    super.onAttach(context);
  }
  
  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position)
  {
    if (viewHolder instanceof TrackListHolder)
    {
      // Uses the adapter position at swipe time rather than the position argument.
      int swipePosition = viewHolder.getAdapterPosition();
      Track swiped = trackListAdapter.removeTrack(swipePosition);
            
      if (direction == ItemTouchHelper.LEFT)
      {
        String name = "Nothing";
        // The adapter may return null. In that case only the snackbar is shown, naming "Nothing".
        if (swiped != null)
        {
          trackListAdapter.notifyItemRemoved(swipePosition);
          name = swiped.getName();
        }
        Snackbar snackbar = Snackbar.make(viewHolder.itemView, String.format("Custom tag '%s' was removed!", name), Snackbar.LENGTH_LONG);            
        // Undo hands the removed track back to the adapter, which appends it at the end.
        snackbar.setAction("UNDO", view -> {
          if (swiped != null)
          {
            trackListAdapter.addTrack(swiped);
            trackListAdapter.notifyItemInserted(trackListAdapter.getItemCount() - 1);
          }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
      }
    }    
  }

  @Override
  public void onRemove(RecyclerView.ViewHolder viewHolder, int position)
  {
    // Same remove-and-undo flow as a swipe, but driven by an explicit position.
    Track swiped = trackListAdapter.removeTrack(position);
    String name = "Nothing";
    if (swiped != null)
    {
      trackListAdapter.notifyItemRemoved(position);
      name = swiped.getName();
    }
    Snackbar snackbar = Snackbar.make(viewHolder.itemView, String.format("Custom tag '%s' was removed!", name), Snackbar.LENGTH_LONG);            
    snackbar.setAction("UNDO", view -> {
      if (swiped != null)
      {
        trackListAdapter.addTrack(swiped);
        trackListAdapter.notifyItemInserted(trackListAdapter.getItemCount() - 1);
      }
    });
    snackbar.setActionTextColor(Color.YELLOW);
    snackbar.show();
  }

  /**
   * Is called by the adapter if an track/view is selected by click.
   * The track will be set for the {@link TrackMeViewModel} and the details fragment is called.
   * @param track - The selected track
   * @param position - The position of selected track in the list
   */
  @Override
  public void trackSelected(Track track, int position)
  {
    // Must be set before navigating, because the detail fragment reads the current track in
    // onCreateView.
    viewModel.setCurrentTrack(track);
    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
    navController.navigate(TrackFragmentDirections.showDetails());
  }

  private void showDialog(View view, Context context)
  {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    // The preference PREF_KEY_TAG gives the track type, with PREF_DEFAULT_TAG when it is not set.
    String defaultType = settings.getString(PREF_KEY_TAG, PREF_DEFAULT_TAG);
    
    // get track_dialog view
    View layout = getLayoutInflater().inflate(R.layout.track_dialog, null);
    EditText etName = layout.findViewById(R.id.track_dtv_name);
    EditText etFilename = layout.findViewById(R.id.log_dtv_distance);
    Spinner spCustomTag = layout.findViewById(R.id.log_dsp_customTag);
    CheckBox chStartImmediate = layout.findViewById(R.id.track_dc_start);
    
    // The id and creation timestamp are fixed before the dialog opens. Cancelling simply drops
    // this object.
    final Track track = new Track(); 
    UUID uuid = UUID.randomUUID();
    track.setId(uuid.toString());    
    track.setTimestamp(new Date());
    String name = SDF.format(new Date());
    etName.setText(name);
    // The file name is the formatted name plus ".csv". Both fields remain editable in the dialog.
    String fileName = name+".csv";
    etFilename.setText(fileName);
    
    ModelCache cache = ModelCache.getInstance(context);
    // If there are no custom tags, the spinner has no selection and the tag becomes "".
    List<String> tags = cache.getAllCustomTags().stream()
        .map(CustomTag::getName)
        .collect(Collectors.toList());
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, tags);
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spCustomTag.setAdapter(spinnerAdapter);    
        
    AlertDialog.Builder adb = new AlertDialog.Builder(context);
    adb.setTitle(R.string.trackTitle);
    adb.setMessage(R.string.trackMessage);
    adb.setView(layout);
    // Only the buttons can close the dialog.
    adb.setCancelable(false);
    adb.setPositiveButton(android.R.string.ok, new TrackFragmentDialogClickListener(this, track, etName, etFilename, spCustomTag, defaultType, chStartImmediate));
    // Cancel does nothing, and the unsaved track is discarded.
    adb.setNegativeButton(android.R.string.cancel, (d,w) -> {return;});    
    adb.create().show();
  }

  /**
   * Called by the new-track dialog's {@link TrackFragmentDialogClickListener}: OK stores the track
   * and opens the tracking view.
   */
  void onDialogButtonClicked(Track track, EditText etName, EditText etFilename, Spinner spCustomTag,
      String defaultType, CheckBox chStartImmediate, DialogInterface di, int which)
  {
    if (DialogInterface.BUTTON_POSITIVE == which)
    {
      track.setName(etName.getText().toString());
      track.setFileName(etFilename.getText().toString());
      String tag = spCustomTag.getSelectedItem() != null ? spCustomTag.getSelectedItem().toString() : null;
      track.setTag(tag != null ? tag:"");
      // Null values are replaced by empty strings.
      track.setType(defaultType != null ? defaultType:"");
      trackListAdapter.addTrack(track);
      trackListAdapter.notifyDataSetChanged();
      // The current track and the start flag must both be set before navigating, because
      // TrackingFragment reads them in onCreateView.
      viewModel.setCurrentTrack(track);
      viewModel.setStartImmediate(chStartImmediate.isChecked());
      NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
      navController.navigate(TrackFragmentDirections.startTracking());
    }
  }
}
