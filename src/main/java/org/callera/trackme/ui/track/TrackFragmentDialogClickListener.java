package org.callera.trackme.ui.track;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.callera.trackme.model.Track;

/**
 * Bundles a track and the dialog's input widgets so the fragment's handler receives them when a
 * dialog button is pressed; it holds no logic of its own.
 */
public final class TrackFragmentDialogClickListener implements DialogInterface.OnClickListener {

    private final TrackFragment fragment;
    private final Track track;
    private final EditText firstText;
    private final EditText secondText;
    private final Spinner spinner;
    private final String value;
    private final CheckBox checkBox;

    public TrackFragmentDialogClickListener(TrackFragment fragment, Track track, EditText firstText, EditText secondText, Spinner spinner, String value, CheckBox checkBox) {
        this.fragment = fragment;
        this.track = track;
        this.firstText = firstText;
        this.secondText = secondText;
        this.spinner = spinner;
        this.value = value;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes every captured value, the dialog and the button code through unchanged.
        fragment.onDialogButtonClicked(track, firstText, secondText, spinner, value, checkBox, dialog, which);
    }
}
