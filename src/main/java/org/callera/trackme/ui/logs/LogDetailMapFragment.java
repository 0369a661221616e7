/*
 * Shows the same log entry details as the diagram screen, but with a map of the track instead.
 * onCreateView reads the current track, entry and log from the activity-scoped view model. It then
 * hands the track's file name to GeoPointProvider, which loads the points, sets up the map view,
 * centres it and draws the route. The map's own resume, pause and detach calls are forwarded from
 * the fragment's lifecycle.
 */
package org.callera.trackme.ui.logs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.Track;
import org.callera.trackme.osm.GeoPointProvider;
import org.callera.trackme.view.TrackMeViewModel;
import org.osmdroid.views.MapView;

public class LogDetailMapFragment extends Fragment implements TrackMeConstants {
    private TrackMeViewModel viewModel;
    /**
     * Stays null when there is no context or the layout has no map view. The lifecycle methods
     * check for that.
     */
    private MapView mapView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_log_detail_map, container, false);
        Context context = getContext();

        setHasOptionsMenu(true);

        // Needs viewModel from onAttach. log and entry are used without null checks; track may be
        // null.
        Track track = viewModel.getCurrentTrack();
        DriversLogEntry entry = viewModel.getCurrentEntry();
        DriversLog log = viewModel.getCurrentLog();

        updateTitle(log.getCar());

        TextView tv = root.findViewById(R.id.logDetailCar);
        // For example, "Car A" with number "42" becomes "Car A (42)".
        String car = log.getCar();
        if (log.getNumber() != null) {
            car += " (" + log.getNumber() + ")";
        }
        tv.setText(car);

        tv = root.findViewById(R.id.logDetailDriver);
        tv.setText(entry.getDriver());

        tv = root.findViewById(R.id.logDetailType);
        tv.setText(entry.getLogType().getName());

        if (entry.getStartTime() != null && entry.getEndTime() != null) {
            tv = root.findViewById(R.id.logDetailTimestamp);
            String start = SDF_NOSECS_NODATE.format(entry.getStartTime());
            String stop = SDF_NOSECS_DATEEND.format(entry.getEndTime());
            tv.setText(start + " - " + stop);
        }

        // For example, counters 1200 and 1235 give "1200 - 1235(35 km)".
        int dist = entry.getEndCounter() - entry.getStartCounter();
        String distanceText = entry.getStartCounter() + " - " + entry.getEndCounter() + "(" + dist + " km)";
        tv = root.findViewById(R.id.logDetailDistance);
        tv.setText(distanceText);

        if (entry.getComment() != null) {
            tv = root.findViewById(R.id.logDetailComment);
            tv.setText(entry.getComment());
        }
        if (entry.getAddress() != null) {
            tv = root.findViewById(R.id.logDetailAddress);
            tv.setText(entry.getAddress());
        }

        // open map view
        if (context != null) {
            // The order matters: the map must be configured before centerMap and drawOverlay use
            // it. A null file name yields an empty point list, which gives the fixed centre and no
            // line.
            GeoPointProvider pointProvider = new GeoPointProvider(context, (track == null ? null : track.getFileName()));
            this.mapView = pointProvider.configureMapView(root, R.id.log_detail_map);
            // 11.5 is above zero, so it is used as the zoom level unchanged.
            pointProvider.centerMap(this.mapView, 11.5);
            pointProvider.drawOverlay(this.mapView);
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        // Cached after the first attach, so a reattached fragment keeps the same view model.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
        }
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets osmdroid resume tile loading. Without a map from
        // onCreateView there is nothing to forward.
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the map along with the fragment stops its tile loading while the screen is in
        // the background.
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Forwarded after the fragment's own detach. The field is not cleared afterwards.
        if (this.mapView != null) {
            this.mapView.onDetach();
        }
    }

    /**
     * Uses the car name as the title when it is present and the string resource otherwise. Nothing
     * happens without an activity or action bar.
     */
    private void updateTitle(String customTitle) {
        String title = getResources().getText(R.string.title_track_details).toString();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            Log.e("TM", "Cannot update title, activity is null");
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        String newTitle = title;
        if (customTitle != null) {
            newTitle = customTitle;
        }
        if (actionBar != null) {
            actionBar.setTitle(newTitle);
        }
    }

}
