package org.callera.trackme.ui.logs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.adapter.DriversLogViewAdapter;
import org.callera.trackme.adapter.OnEntrySelection;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

/**
 * The logs tab: choose a car, see its log entries, and start logging a new trip.
 */
public class DriversLogFragment extends Fragment implements OnEntrySelection, TrackMeConstants {
    private TrackMeViewModel viewModel;
    private DriversLogViewAdapter logAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drivers_log, container, false);
        Context context = root.getContext();

        RecyclerView logList = root.findViewById(R.id.log_list);
        logList.setLayoutManager(new LinearLayoutManager(context));
        logList.setAdapter(logAdapter = new DriversLogViewAdapter(context, this));

        // The car chooser starts on the cache's current log; choosing a car makes it current.
        List<DriversLog> cars = logAdapter.getAvailableCars();
        Spinner carSpinner = root.findViewById(R.id.log_car);
        ArrayAdapter<String> carAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                cars.stream().map(DriversLog::getCar).collect(Collectors.toList()));
        carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carSpinner.setAdapter(carAdapter);
        int current = cars.indexOf(logAdapter.getLog());
        if (current >= 0) {
            carSpinner.setSelection(current);
        }
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                logAdapter.setLog(logAdapter.getDriverLog(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        FloatingActionButton addLogButton = root.findViewById(R.id.add_log);
        addLogButton.setOnClickListener(v -> startLog(context));
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
        }
        super.onAttach(context);
    }

    /**
     * A new track as the track list's dialog makes it, and a new entry of the chosen log for it;
     * LoggingFragment records both at once.
     */
    private void startLog(Context context) {
        DriversLog log = logAdapter.getLog();
        if (log == null) {
            return;
        }
        Track track = new Track();
        track.setId(UUID.randomUUID().toString());
        track.setTimestamp(new Date());
        track.setName(SDF.format(track.getTimestamp()));
        track.setFileName(track.getName() + ".csv");
        track.setTag("");
        track.setType(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_TAG, PREF_DEFAULT_TAG));
        ModelCache cache = ModelCache.getInstance(context);
        cache.addTrack(track);
        DriversLogEntry entry = cache.createLogEntry(log.getId(), track);
        viewModel.setCurrentTrack(track);
        viewModel.setCurrentEntry(entry);
        viewModel.setCurrentLog(log);
        viewModel.setStartImmediate(true);
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(DriversLogFragmentDirections.startLog());
    }

    /**
     * A long press on an entry shows its details and its trip on the map.
     */
    @Override
    public void entrySelected(Track track, DriversLogEntry entry, int position) {
        viewModel.setCurrentTrack(track);
        viewModel.setCurrentEntry(entry);
        viewModel.setCurrentLog(logAdapter.getLog());
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(DriversLogFragmentDirections.showDetails());
    }
}
