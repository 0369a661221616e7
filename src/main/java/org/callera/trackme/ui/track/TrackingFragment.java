package org.callera.trackme.ui.track;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.TrackingService;
import org.callera.trackme.broadcast.TrackBroadcastReceiver;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

/**
 * A simple {@link Fragment} subclass.<br/>
 * Created to show the service record to tracking data.
 */
public class TrackingFragment extends Fragment implements TrackMeConstants
{
  /**
   * Stored in the view model as the active details fragment. TrackFragment compares against it to
   * redirect back here.
   */
  public static final String FRAGMENT_NAME = "TrackingFragment";
  private TrackBroadcastReceiver bcReceiver;
  private View root;
  private FloatingActionButton startStopAction;
  private Track track = null;
  private TrackMeViewModel viewModel = null;

  /**
   * Called before onCreateView.
   * @param context - The fragment context
   */
  @Override
  public void onAttach(@NonNull Context context)
  {
    if (viewModel == null)
    {
      viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
    }
    // Runs on every attach and marks this fragment as the active one. leaveFragment clears both
    // values.
    viewModel.setBackPressedCallable(this::onBackPressed);
    viewModel.setDetailsFragment(FRAGMENT_NAME);
    super.onAttach(context);
  }
  
  /**
   * Inflate a view for tracking data.<br/>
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
    // The track is captured once per view. The service and the receiver get this instance.
    track = viewModel.getCurrentTrack();
    root = inflater.inflate(R.layout.fragment_tracking, container, false);

    // get access to the start/stop button and attach an action...
    startStopAction = root.findViewById(R.id.startStopFAB);
    startStopAction.setOnClickListener(this::handleTracking);

    // auto start?
    boolean startImmediate = viewModel.getStartImmediate() != null ? viewModel.getStartImmediate() : false;
    // requestGpsService is only called when auto start is requested. It shows a dialog if GPS is
    // off, in which case tracking does not start.
    if(startImmediate && requestGpsService() && !viewModel.isServiceRunning())
    {
      // root has no parent yet, so the snackbar hangs on the attached container
      handleTracking(container);
    }
    else
    {
      // Running shows the red stop button. Not running shows the green play button.
      toggleButtonState(!viewModel.isServiceRunning());
    }
    
    // Registered for each view and unregistered in onDestroyView.
    bcReceiver = new TrackBroadcastReceiver(getActivity(), root, track);
    bcReceiver.register();
    return root;
  }
  
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    if(bcReceiver != null)
    {
      bcReceiver.unregister();
    }
  }

  /**
   * Life cycle callback if 'back' is pressed on the device.
   * If tracking service is running the action 'back' is ignored!<br/>
   * A dialog is raised to ask about stop tracking service.
   * @return Boolean - always 'false'
   */
  private Boolean onBackPressed()
  {
    // Returns false in both branches. When tracking is running, answering yes stops the service
    // through handleTracking, which then leaves the fragment.
    if(!viewModel.isServiceRunning())
    {
      leaveFragment();
      return false;
    }
    else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.trackBackTitle);
      builder.setMessage(R.string.trackBackMessage);
      builder.setPositiveButton(R.string.yes, (d, id) -> handleTracking(root));
      builder.setNegativeButton(R.string.no, (DialogInterface d, int id) -> {});
      builder.create().show();
    }
    return false;
  }
  
  /** Start and stop tracking service as requested by the user action */
  private void handleTracking(View view)
  {
    if(!requestGpsService())
    {
      Toast.makeText(getContext(), R.string.gps_not_active, Toast.LENGTH_LONG).show();
    }
    else
    {
      // Reads the state before it is switched below.
      String action = (viewModel.isServiceRunning()) ? "Stop" : "Start"; 
      Snackbar.make(view, action + " TrackMe Service", Snackbar.LENGTH_LONG)
          .setAction("Action", null)
          .show();
      if(!viewModel.isServiceRunning())
      {
        startTrackingService();
      }
      else
      {
        // Stopping also leaves the view, while starting stays on it.
        stopTrackingService();
        leaveFragment();
      }
      // toggle button state based on tracking service state before switching
      toggleButtonState(viewModel.isServiceRunning());
      // switch tracking status
      viewModel.setServiceRunning(!viewModel.isServiceRunning());
    }
  }

  /** Starts the tracking service. */
  private void startTrackingService() 
  {
    Intent serviceIntent = new Intent(getContext(), TrackingService.class);  
    serviceIntent.putExtra(EXTRA_TRACK, track);
    serviceIntent.setAction(START_SERVICE_ACTION);
    // A start goes through startForegroundService. The platform requires the service to call
    // startForeground soon after it.
    ContextCompat.startForegroundService(getContext(), serviceIntent);  
  }

  /** Stops the tracking service. */
  private void stopTrackingService() 
  {    
    // The stop intent is only sent while the view model says the service is running.
    if(viewModel.isServiceRunning()) 
    {
      Intent serviceIntent = new Intent(getContext(), TrackingService.class);
      serviceIntent.setAction(STOP_SERVICE_ACTION);
      // A plain start: the service stops without entering the foreground again.
      getContext().startService(serviceIntent);
      if(bcReceiver != null)
      {
        bcReceiver.unregister();
      }
    }
  }

  /**
   *  Toggles the appearance of the FAB between the two states of "stop" (red/cancel) 
   *  and "start" (green/play) depending on the user's current interest. 
   */
  private void toggleButtonState(boolean active)
  {
    if (!active)
    {
      startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark, null)));
      startStopAction.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }
    else
    {
      startStopAction.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light, null)));
      startStopAction.setImageResource(android.R.drawable.ic_media_play);
    }
  }

  /** Checks if GPS data is available. If currently no GPS can be accessed we enable GPS by promting the user */
  private boolean requestGpsService()
  {
    final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    // A missing location manager counts as no GPS.
    boolean hasGps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    if (!hasGps)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setMessage(R.string.gps_not_active_message)
          .setCancelable(false)
          .setPositiveButton(R.string.yes, (d, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
          .setNegativeButton(R.string.no, (d, id) -> d.cancel());
      AlertDialog alert = builder.create();
      alert.show();      
    }
    // Reflects the state at call time, so after enabling GPS in settings the user has to trigger
    // the action again.
    return hasGps;
  }

  /** Resets the tracking state in the view model and leaves the tracking view */
  private void leaveFragment()
  {
    // Clears the state so the list stops redirecting here and back presses are no longer routed to
    // this fragment.
    viewModel.setStartImmediate(null);
    viewModel.setDetailsFragment(null);
    viewModel.setBackPressedCallable(null);
    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
    // Pops the back stack up to and including the tracking destination.
    navController.popBackStack(R.id.navigation_tracking, true); 
  }
}
