/*
 * Keeps the dialog's track and input widgets from when the dialog is built, and on any button
 * press hands them, with the dialog and button code, to the fragment's onDialogButtonClicked,
 * which does all the handling.
 */
package org.callera.trackme.ui.track;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.callera.trackme.model.Track;

public final class TrackFragmentDialogClickListener implements DialogInterface.OnClickListener {

    private final TrackFragment fragment;
    private final Track track;
    private final EditText etName;
    private final EditText etFilename;
    private final Spinner spCustomTag;
    private final String defaultType;
    private final CheckBox chStartImmediate;

    /**
     * The widgets themselves are stored, not their text or state, so the fragment reads whatever
     * the user entered at click time.
     */
    public TrackFragmentDialogClickListener(TrackFragment fragment, Track track, EditText etName, EditText etFilename, Spinner spCustomTag, String defaultType, CheckBox chStartImmediate) {
        this.fragment = fragment;
        this.track = track;
        this.etName = etName;
        this.etFilename = etFilename;
        this.spCustomTag = spCustomTag;
        this.defaultType = defaultType;
        this.chStartImmediate = chStartImmediate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which code is passed on unchanged, so the fragment alone tells the buttons apart.
        fragment.onDialogButtonClicked(track, etName, etFilename, spCustomTag, defaultType, chStartImmediate, dialog, which);
    }
}
