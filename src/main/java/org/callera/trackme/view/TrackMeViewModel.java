/*
 * Holds UI state in a ViewModel: the selected track, log and log entry, the name of the shown
 * details fragment, a back-press handler, and flags for the tracking service and its modes. Each
 * accessor is a plain get or set with no checks, so null is accepted wherever the field type
 * allows it. updateUploadStatus joins the current track with the icon view that is assigned from
 * outside.
 */
package org.callera.trackme.view;

import android.widget.ImageView;

import androidx.lifecycle.ViewModel;

import java.util.concurrent.Callable;

import org.callera.trackme.R;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.Track;

public class TrackMeViewModel extends ViewModel {

    private Track currentTrack = null;
    private DriversLogEntry currentEntry = null;
    private DriversLog currentLog = null;
    /**
     * Stores only a name string, not the fragment itself.
     */
    private String detailsFragment = null;
    /**
     * Stays null until a handler is set, and the getter hands back null in that case.
     */
    private Callable<Boolean> backPressedCallable = null;
    /**
     * Only records what callers report; nothing here starts or stops the service.
     */
    private boolean serviceRunning = false;
    /**
     * A boxed Boolean, so null can mean no choice recorded yet, apart from true or false.
     */
    private Boolean startImmediate = null;
    private boolean disableTracking = false;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    private boolean adaptiveTracking = true;

    /**
     * Assigned from outside: the shown detail view's icon, or null while none is shown.
     */
    public ImageView uploadStatus;

    public void setStartImmediate(Boolean startImmediate) {
        this.startImmediate = startImmediate;
    }

    public Boolean getStartImmediate() {
        return startImmediate;
    }

    public void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public void setBackPressedCallable(Callable<Boolean> backPressedCallable) {
        this.backPressedCallable = backPressedCallable;
    }

    public Callable<Boolean> getBackPressedCallable() {
        return backPressedCallable;
    }

    public void setCurrentTrack(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentEntry(DriversLogEntry currentEntry) {
        this.currentEntry = currentEntry;
    }

    public DriversLogEntry getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentLog(DriversLog currentLog) {
        this.currentLog = currentLog;
    }

    public DriversLog getCurrentLog() {
        return currentLog;
    }

    public void setDetailsFragment(String detailsFragment) {
        this.detailsFragment = detailsFragment;
    }

    public String getDetailsFragment() {
        return detailsFragment;
    }

    public boolean isDisableTracking() {
        return disableTracking;
    }

    public void setDisableTracking(boolean disableTracking) {
        this.disableTracking = disableTracking;
    }

    public void setAdaptiveTracking(boolean adaptiveTracking) {
        this.adaptiveTracking = adaptiveTracking;
    }

    public boolean isAdaptiveTracking() {
        return adaptiveTracking;
    }

    public void updateUploadStatus() {
        // Sets the uploaded icon only when a current track has an upload and a view is shown.
        // Otherwise the image is left as it was, never reset.
        if(getCurrentTrack() != null && getCurrentTrack().getUpload() != null && uploadStatus != null)
            uploadStatus.setImageResource(R.drawable.uploaded);
    }
}
