/*
 * Lists the tracks stored in the shared ModelCache and binds each row by position to show the
 * name, the formatted timestamp, the joined tags and an uploaded marker. A long press on a row's
 * card reports the track and its bound position through OnTrackSelection. Adding and removing
 * tracks go straight to the cache. The holder can also upload its track with FileUploader and wait
 * for the result. On success it saves the cache and redraws the row so that the uploaded marker
 * can appear.
 */
package org.callera.trackme.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.connection.FileUploader;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;

/**
 * Implementing TrackMeConstants lets the holder use SDF_NICE_NO_SECS without a class prefix.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackListHolder>
        implements TrackMeConstants {
    private final Context context;
    private final LayoutInflater inflater;
    private final OnTrackSelection trackSelection;
    private ModelCache cache;

    public TrackListAdapter(final Context ctx, OnTrackSelection trackSelection) {
        context = ctx;
        this.trackSelection = trackSelection;
        inflater = LayoutInflater.from(context);
        cache = ModelCache.getInstance(context);
    }

    @NonNull
    @Override
    public TrackListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.track_item, parent, false);
        return new TrackListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackListHolder holder, int position) {
        Track track = cache.getTrack(position);
        holder.update(track);
        // The listener keeps the track and position from bind time, not from the moment of the
        // press.
        holder.cardView.setOnLongClickListener(v -> {
            trackSelection.trackSelected(track, position);
            return true;
        });
    }

    @Override
    public void onViewRecycled(@NonNull TrackListHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return cache.getTracks().size();
    }

    /**
     * Adds the track to the cache only; the adapter is not notified here.
     */
    public void addTrack(Track track) {
        cache.addTrack(track);
    }

    /**
     * Returns whatever track the cache removes; the adapter is not notified here.
     */
    public Track removeTrack(int position) {
        return cache.removeTrack(position);
    }


    public class TrackListHolder extends RecyclerView.ViewHolder{
        TextView tags;
        TextView timestamp;
        TextView name;
        ImageView upload;
        View cardView;
        RelativeLayout viewBackground;
        RelativeLayout viewForeground;

        TrackListHolder(View view) {
            super(view);
            tags = view.findViewById(R.id.track_tags);
            timestamp = view.findViewById(R.id.track_timestamp);
            name = view.findViewById(R.id.track_name);
            upload = view.findViewById(R.id.track_uploadState);
            viewBackground = view.findViewById(R.id.track_background);
            viewForeground = view.findViewById(R.id.track_foreground);
            cardView = view.findViewById(R.id.track_item);
        }

        void update(Track track) {
            name.setText(track.getName());
            // Without a timestamp, the field is empty, as is a recycled row's.
            if (track.getTimestamp() != null) {
                timestamp.setText(SDF_NICE_NO_SECS.format(track.getTimestamp()));
            } else {
                timestamp.setText("");
            }
            // Tags are joined with a comma and a space, e.g. tags a and b show "a, b".
            tags.setText(String.join(", ", TrackMeConstants.getTags(track)));
            // The uploaded icon is shown only when the track has an upload record.
            if (track.getUpload() != null) {
                upload.setImageResource(R.drawable.uploaded);
            } else {
                upload.setImageDrawable(null);
            }
        }

        /**
         * Ignores a null view; otherwise it uploads the track at the holder's current adapter
         * position.
         */
        private void uploadData(View v) {
            if (v != null) {
                int pos = getAdapterPosition();
                Track track = cache.getTrack(pos);
                FileUploader uploader = new FileUploader(context, track);
                AsyncTask<URL, Integer, Boolean> uploadTask = uploader.execute();
                try {
                 // get blocks the calling thread for up to 60 seconds while it waits for the
                 // task's result.
                 Boolean result = uploadTask.get(60, TimeUnit.SECONDS);
                 if (Boolean.TRUE.equals(result)) {
                     // On success the cache is saved and the row redrawn, so update shows the
                     // uploaded icon if the track now has an upload record.
                     cache.saveData();
                     update(track);
                     Toast.makeText(context, R.string.message_suc_upload, Toast.LENGTH_SHORT).show();
                     Log.println(Log.DEBUG, "TM", String.format("Uploaded file '%s' successfully", track.getName()));
                 }
                 else {
                     // A false or null result reads the uploader's HTTP response code to choose
                     // the message.
                     int code = uploader.getResponseCode();
                     if (code == HttpURLConnection.HTTP_CONFLICT) {
                         Toast.makeText(context, R.string.message_exist_upload, Toast.LENGTH_SHORT).show();
                     }
                     else {
                         // Any code other than 409 is appended to the generic error text, e.g. 500
                         // follows the message.
                         Toast.makeText(context, context.getString(R.string.message_err_upload) + code, Toast.LENGTH_SHORT).show();
                     }
                 }
                } catch (TimeoutException e) {
                    // A timeout is only logged and shows no toast.
                    Log.println(Log.DEBUG, "TM", String.format("File upload '%s' failed because of a timeout", track.getName()));
                } catch (Exception e) {
                    // Any other failure, such as an interruption or an exception inside the task,
                    // is only logged.
                    Log.println(Log.DEBUG, "TM", String.format("File upload '%s' failed", track.getName()));
                }
            }
        }


    }
}
