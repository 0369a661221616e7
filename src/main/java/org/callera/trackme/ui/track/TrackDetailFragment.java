package org.callera.trackme.ui.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.callera.trackme.R;
import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.connection.FileUploader;
import org.callera.trackme.diagram.DiagramWebInterface;
import org.callera.trackme.model.ModelCache;
import org.callera.trackme.model.Track;
import org.callera.trackme.view.TrackMeViewModel;

/**
 * simple {@link Fragment} subclass to show the details and a diagram for a selected track.
 */
public class TrackDetailFragment extends Fragment implements TrackMeConstants
{
  private View root;
  private Track track;
  private TrackMeViewModel viewModel;
  private DiagramWebInterface webInterface;
  private WebView webView;

  /**
   * Inflate a view for tracked data.<br/>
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
    // The view model is assigned in onAttach, which runs before this, so it is set here. The
    // fields below read the current track directly, so one must be selected before navigating to
    // this view.
    root = inflater.inflate(R.layout.fragment_track_detail, container, false);
    setHasOptionsMenu(true);
    track = viewModel.getCurrentTrack();
    viewModel.uploadStatus = root.findViewById(R.id.track_detail_uploadState);
    // Must follow the track assignment, because the title is taken from the track's name.
    updateTitle();
    
    // Setup buttons for sharing and uploading the track
    FloatingActionButton shareTrackButton = root.findViewById(R.id.track_detail_share);
    shareTrackButton.setOnClickListener(v -> shareTrack()); 
    FloatingActionButton uploadTrackButton = root.findViewById(R.id.track_detail_upload);
    uploadTrackButton.setOnClickListener(v -> uploadTrack());
    
    // show all track details
    TextView nameTV = root.findViewById(R.id.track_detail_name);
    nameTV.setText(track.getName());
    TextView fileNameTV = root.findViewById(R.id.track_detail_fileName);
    fileNameTV.setText(track.getFileName());
    // The timestamp is optional. Without one, the timestamp view keeps the text from the layout.
    if (track.getTimestamp() != null) 
    {
      TextView timestampTV = root.findViewById(R.id.track_detail_timestamp);
      timestampTV.setText(SDF_NICE_NO_SECS.format(track.getTimestamp()));
    }
    TextView tagsTV = root.findViewById(R.id.track_detail_tags);
    // For example, type "car" and tag "work" give "car,work". A null part is shown as "null" by
    // the string concatenation.
    String tags = track.getType()+","+track.getTag();
    tagsTV.setText(tags);

    // show tracking diagram
    webInterface = new DiagramWebInterface(getContext(), track.getFileName());
    webView = root.findViewById(R.id.track_detail_diagram);
    return root;
  }
  
  /**
   * Called prior onCreateView.
   * @param context - The context of the fragment
   */
  @Override
  public void onAttach(@NonNull Context context)
  {
    if (viewModel == null)
    {
      viewModel = ViewModelProviders.of(getActivity()).get(TrackMeViewModel.class);
    }
    super.onAttach(context);
  }
  
  /**
   * View resumes as fragment is visible again. Therefore, the diagram page is loaded again.
   */
  @Override
  public void onResume()
  {
    // Settings, clients and the interface are reapplied on every resume, and the diagram page is
    // loaded again each time. JavaScript must stay enabled for the page to reach the "Android"
    // interface.
    super.onResume();
    // WebView settings
    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setAllowFileAccess(true);
    ws.setDomStorageEnabled(true);
    ws.setAllowContentAccess(true);
    ws.setAllowFileAccessFromFileURLs(true);
    ws.setAllowUniversalAccessFromFileURLs(true);
    // Clearing history and cache makes each resume load the page fresh instead of from cache.
    webView.clearHistory();
    webView.clearCache(true);
    
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());

    // Must come before loadUrl, because a JavaScript interface added after a page has loaded only
    // becomes visible on the next load.
    webView.addJavascriptInterface(webInterface, "Android");
    // Posted to the view's queue, so the load runs after the current resume pass has finished.
    webView.post(() -> webView.loadUrl("file:///android_asset/speed.html"));
  } 
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The activity's view model outlives this fragment and lets go of its view.
    viewModel.uploadStatus = null;
    // The WebView is torn down here and must not be used afterwards.
    webView.stopLoading();
    webView.clearHistory();
    webView.clearCache(true);
    webView.destroy();
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Only landscape and portrait trigger a reload. Undefined or square orientations are ignored.
    // The 100 ms delay lets the reload run after the new configuration reaches the view.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE 
        || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      Log.d("TM", "Orientation landscape " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
      Handler handler = new Handler();
      handler.postDelayed(() -> webView.reload(), 100);
    }
  }

  /**
   * Falls back to the generic title when there is no track. It changes nothing when the fragment
   * has no activity or the activity has no action bar.
   */
  private void updateTitle()
  {
    String title = getResources().getText(R.string.title_track_details).toString();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null)
    {
      Log.e("TM", "Cannot update title, activity is null");
    }
    else
    {
      ActionBar actionBar = activity.getSupportActionBar();
  
      if (track != null)
      {
        title = track.getName();
      }
      if (actionBar != null)
      {
        actionBar.setTitle(title);
      }
    }
  }

  // tracks with an upload date can be shared as CSV or as web link, others only as CSV
  private void shareTrack()
  {
    if (track != null)
    {
      // A set upload date marks an uploaded track. Only with the token that its answer gave is the
      // link option offered, as the link is built from it.
      boolean uploaded = (track.getUpload() != null && track.getToken() != null);
      Log.d("TM", "Sharing the track " + track.getName());
      if(uploaded) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.trackShare);
        dialogBuilder.setMessage(R.string.trackShareDescription);
        // The MIME type selects the branch in callShareIntent.
        dialogBuilder.setPositiveButton(R.string.trackCSVButton, (d, id) -> callShareIntent(track, MIME_CSV));
        dialogBuilder.setNegativeButton(R.string.trackLinkButton, (d, id) -> callShareIntent(track, MIME_LINK));
        dialogBuilder.create().show();
      }else
      {
        callShareIntent(track, MIME_CSV);
      }
    }
    else
    {
      Snackbar snackbar = Snackbar.make(root, "Cannot share a null track", BaseTransientBottomBar.LENGTH_LONG);
      snackbar.show();
    }
  }

  /** Upload track file to statistics API */
  private void uploadTrack()
  {
    if(track != null)
    {
      FileUploader uploader = new FileUploader(getContext(), track);
      @SuppressWarnings({"unchecked", "rawtypes"})
      AsyncTask<URL, Integer, Boolean> uploadTask = uploader.execute();
      // The answer is awaited on a thread of its own and shown through the activity, which stays
      // at hand even when this fragment has gone meanwhile.
      Activity activity = requireActivity();
      new Thread(() -> {
        try
        {
          // Waits up to 60 seconds for the upload task. A null result is handled as a failure.
          Boolean result = uploadTask.get(60, TimeUnit.SECONDS);
          activity.runOnUiThread(() -> {
            if(Boolean.TRUE.equals(result))
            {
              ModelCache.getInstance(activity).saveData();
              viewModel.updateUploadStatus();
              Toast.makeText(activity, R.string.message_suc_upload, Toast.LENGTH_SHORT).show();
              Log.println(Log.DEBUG, "TM", String.format("Uploaded file '%s' successfully", track.getName()));
            }
            else
            {
              int code = uploader.getResponseCode();
              // 409 means the server already holds the track. A local track without an upload date gets
              // one; the answer holds no token, so shareTrack offers no link for it.
              if(code == HttpURLConnection.HTTP_CONFLICT)
              {
                // track was already in database
                if(track.getUpload() == null)
                {
                  track.setUpload(new Date());
                  ModelCache.getInstance(activity).saveData();
                  viewModel.updateUploadStatus();
                }
                Toast.makeText(activity, R.string.message_exist_upload, Toast.LENGTH_SHORT).show();
              }
              else
              {
                // Any other code is appended to the message, for example "...500".
                Toast.makeText(activity, activity.getString(R.string.message_unknown_upload) + code, Toast.LENGTH_SHORT).show();
              }
            }
          });
        }
        catch(TimeoutException e)
        {
          Log.println(Log.DEBUG, "TM", String.format("File upload '%s' failed because of a timeout", track.getName()));
        }
        catch(Exception e)
        {
          Log.println(Log.DEBUG, "TM", String.format("File upload '%s' failed", track.getName()));
        }
      }).start();
    }
    else
    {
      Snackbar snackbar = Snackbar.make(root, "Cannot upload a null track", BaseTransientBottomBar.LENGTH_LONG);
      snackbar.show();
    }
  }

  /**
   * The type must be one of the two case labels. Any other type sends an intent with no subject or
   * text.
   */
  private void callShareIntent(final Track track, final String type)
  {
    Intent sendIntent = new Intent();
    sendIntent.setType(type);
    sendIntent.setAction(Intent.ACTION_SEND);

    switch (type)
    {
    case MIME_CSV :
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Track-Me trip CSV data");
      sendIntent.putExtra(Intent.EXTRA_TEXT, "This is the CSV from my last trip. Maybe you want to analyze it?" );
      // The file is resolved in the app-specific external files directory. The authority must
      // match a declared FileProvider, and that provider's paths must cover this directory.
      File dataDir = requireActivity().getExternalFilesDir(null);
      File trackFile = new File(dataDir, track.getFileName());
      try
      {
        Uri fileUri = FileProvider.getUriForFile(getContext(), "org.callera.trackme.fileprovider", trackFile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app open the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      catch(IllegalArgumentException e)
      {
        Log.e("TM", "The selected file can't be shared: " + trackFile.toString(), e);
      }
      break;
    case MIME_LINK :
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Track-Me trip web URL");
      sendIntent.putExtra(Intent.EXTRA_TEXT, "This is the link from my last trip: https://tracks.example/trackme/" + track.getToken());
      break;
    }

    Intent shareIntent = Intent.createChooser(sendIntent, "Track-Me");
    startActivity(shareIntent);
  }
}
