/*
 * Shows the details of one drivers' log entry and a speed diagram for its track. onAttach gets the
 * activity-scoped view model, and onCreateView then reads the current track, entry and log from it
 * and fills the text views. It also builds the JavaScript bridge from the track's file name.
 * onResume sets up the WebView, registers the bridge and loads a bundled HTML page. An orientation
 * change reloads that page, and onDestroy tears the WebView down.
 */
package org.callera.trackme.ui.logs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.diagram.DiagramWebInterface;
import org.callera.trackme.model.DriversLog;
import org.callera.trackme.model.DriversLogEntry;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

public class LogDetailFragment extends Fragment implements TrackMeConstants {
    /**
     * Scoped to the activity, so it carries the track, entry and log chosen on an earlier screen.
     */
    private TrackMeViewModel viewModel;
    private WebView webView;
    private DiagramWebInterface webInterface;

    private View root;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_log_detail, container, false);

        setHasOptionsMenu(true);

        // Relies on onAttach having set viewModel first. log and entry are used without null
        // checks; only track may be null.
        Track track = viewModel.getCurrentTrack();
        DriversLogEntry entry = viewModel.getCurrentEntry();
        DriversLog log = viewModel.getCurrentLog();

        updateTitle(log.getCar());

        TextView tv = root.findViewById(R.id.logDetailCar);
        // For example, car "Car A" with number "42" shows as "Car A (42)". Without a number, only
        // the car name is shown.
        String car = log.getCar();
        if (log.getNumber() != null) {
            car += " (" + log.getNumber() + ")";
        }
        tv.setText(car);

        tv = root.findViewById(R.id.logDetailDriver);
        tv.setText(entry.getDriver());

        tv = root.findViewById(R.id.logDetailType);
        tv.setText(entry.getLogType().getName());

        // Written only when both times exist; otherwise the view keeps its layout text.
        if (entry.getStartTime() != null && entry.getEndTime() != null) {
            tv = root.findViewById(R.id.logDetailTimestamp);
            String start = SDF_NOSECS_NODATE.format(entry.getStartTime());
            String stop = SDF_NOSECS_DATEEND.format(entry.getEndTime());
            tv.setText(start + " - " + stop);
        }

        // For example, counters 1200 and 1235 show as "1200 - 1235(35 km)", with no space before
        // the bracket.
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

        // interface for web (html/js)
        webInterface = new DiagramWebInterface(getContext(), track == null ? null : track.getFileName());
        webView = root.findViewById(R.id.log_detail_diagram);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        // Fetched only once per fragment instance, so reattaching reuses the same view model.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
        }
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload web page
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // "Android" is the name under which the page's script reaches the bridge object.
        webView.addJavascriptInterface(webInterface, "Android");
        // Posting queues the load on the view's message queue, so it runs after the current pass
        // instead of inside onResume.
        webView.post(() -> webView.loadUrl("file:///android_asset/speed.html"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any load in progress before destroy releases the WebView created in onCreateView.
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache(true);
        webView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value leaves the page as it is.
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {

            Log.d("TM", "Orientation landscape " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));

            // The Handler binds to the calling thread's looper. The 100 ms delay lets the reload
            // start after the new configuration is in place, so the diagram is drawn again at the
            // new size.
            Handler h = new Handler();
            h.postDelayed(() -> webView.reload(), 100);
        }
    }

    /**
     * A non-null custom title replaces the string resource. Nothing happens when there is no
     * activity or action bar.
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
