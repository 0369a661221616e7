/*
 * Shows the entries of one drivers log in a RecyclerView. It does not hold a list: it reads every
 * row and the row count from the shared ModelCache, by the log's id and the row position. setLog
 * switches the shown log, records it as the cache's current log and refreshes the list, while
 * getLog falls back to the cache's current log when none was set. Binding fills a ViewHolder from
 * the cached entry and adds a long-click handler that finds the entry's track in the cache and
 * reports it through OnEntrySelection. Other helpers pass straight to the cache to add entries and
 * to look up logs by car or by index.
 */
package org.callera.trackme.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;

public class DriversLogViewAdapter extends RecyclerView.Adapter<DriversLogViewAdapter.ViewHolder> {

    private final Context context;
    /**
     * Null until set by the first constructor, setLog or getLog; while it is null the list has no
     * rows and binding does nothing.
     */
    private DriversLog log;
    private final OnEntrySelection entrySelection;

    private final ModelCache cache;

    public DriversLogViewAdapter(final Context ctx, final DriversLog driversLog, OnEntrySelection entrySelection) {
        context = ctx;
        log = driversLog;
        this.entrySelection = entrySelection;
        cache = ModelCache.getInstance(ctx);
    }

    /**
     * Leaves log null, so the list shows no rows until setLog is called.
     */
    public DriversLogViewAdapter(final Context ctx, OnEntrySelection entrySelection) {
        context = ctx;
        this.entrySelection = entrySelection;
        cache = ModelCache.getInstance(ctx);
    }

    public void setLog(DriversLog l) {
        DriversLog prevLog = log;
        log = l;
        // Only a non-null log that differs by equals updates the cache and refreshes the list; a
        // null argument clears the field without doing either.
        if (log != null && !log.equals(prevLog)) {
            cache.updateCurrentLog(log);
            notifyDataSetChanged();
        }
    }

    /**
     * Fills the field from the cache's current log on first use; getItemCount reads the field
     * directly, so rows appear only once this or setLog has run.
     */
    public DriversLog getLog() {
        if (log == null) {
            log = cache.getCurrentLog();
        }
        return log;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("HUAWAY", "create view holder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drivers_log_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (log == null) {
            return;
        }
        Log.d("HUAWAY", "bind view holder " + position);
        // Entries are fetched from the cache for each position, so the position must stay below
        // getLogEntrySize for this log's id.
        DriversLogEntry entry = cache.getLogEntry(log.getId(), position);
        Log.d("HUAWAY", "view holder entry " + entry);
        holder.update(entry);
        holder.view.setOnLongClickListener(v -> {
            if (entrySelection != null) {
                // Looks for the cached track whose id equals the entry's track id; the listener
                // gets null when no track matches.
                Track track = cache.getTracks().stream().filter(t -> entry.getTrackId().equals(t.getId())).findFirst().orElse(null);
                entrySelection.entrySelected(track, entry, position);
            }
            return true;
        });
    }

    /**
     * Adds the entry to the cache only; the adapter is not notified here.
     */
    public void addEntry(DriversLogEntry entry) {
        cache.addLogEntry(entry);
    }

    @Override
    public int getItemCount() {
        return (log == null) ? 0 : cache.getLogEntrySize(log.getId());
    }

    public List<DriversLog> getAvailableCars() {
        return cache.getDriversLogs();
    }

    public DriversLog getDriverLog(String car) {
        // Returns the first cached log whose car equals the argument, or null when none does.
        return cache.getDriversLogs().stream().filter(l -> l.getCar().equals(car)).findFirst().orElse(null);
    }

    public DriversLog getDriverLog(int position) {
        // Indexes the cache's log list directly, so a position out of range throws
        // IndexOutOfBoundsException.
        return cache.getDriversLogs().get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView driver;
        public final TextView distance;
        public final TextView logType;
        public final TextView timestamp;
        public final TextView comment;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            driver = view.findViewById(R.id.log_driver);
            distance = view.findViewById(R.id.log_distance);
            logType = view.findViewById(R.id.log_type);
            timestamp = view.findViewById(R.id.log_timestamp);
            comment = view.findViewById(R.id.log_comment);
        }

        void update(DriversLogEntry entry) {
            driver.setText(entry.getDriver());
            // A NONE type shows an empty label.
            if (! DriversLogEntry.LogType.NONE.equals(entry.getLogType())) {
                logType.setText(entry.getLogType().getName());
            } else {
                logType.setText("");
            }
            String date = TrackMeConstants.SDF_NICE_NO_SECS.format(entry.getStartTime());
            timestamp.setText(date);
            // The address is followed by a non-empty comment in parentheses, e.g. "Main St" and
            // "fuel" give "Main St (fuel)"; with no address the comment is shown alone, even when
            // it is null.
            String commentString = entry.getAddress();
            if (commentString != null) {
                if (entry.getComment() != null && ! entry.getComment().isEmpty()) {
                    commentString += " (" + entry.getComment() + ")";
                }
            }
            else {
                commentString = entry.getComment();
            }
            comment.setText(commentString);

            // Shows the end counter followed by the distance driven, e.g. start 12380 and end
            // 12500 show "12500 (120 km)".
            String endDist = Integer.toString(entry.getEndCounter());
            endDist += " (" + (entry.getEndCounter() - entry.getStartCounter() ) + " km)";
            distance.setText(endDist);
        }
    }
}
