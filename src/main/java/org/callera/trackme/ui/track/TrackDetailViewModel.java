package org.callera.trackme.ui.track;

import android.widget.ImageView;

import androidx.lifecycle.ViewModel;

import org.callera.trackme.R;
import org.callera.trackme.model.Track;

/**
 * Keeps the shown track across configuration changes. uploadStatus is the shown activity's view,
 * or null while none is shown.
 */
public class TrackDetailViewModel extends ViewModel
{

    private Track track;

    public ImageView uploadStatus;

    public void setTrack( Track track )
    {
        this.track = track;
    }

    public Track getTrack()
    {
        return this.track;
    }

    public void updateUploadStatus()
    {
        // Only update if the model says so!
        if ( track.getUpload() != null && uploadStatus != null )
        {
            uploadStatus.setImageResource( R.drawable.uploaded );
        }
    }
}
