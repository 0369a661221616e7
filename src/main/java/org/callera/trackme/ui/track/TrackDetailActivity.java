package org.callera.trackme.ui.track;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

/**
 * Detail screen for one track: shows its name, file, timestamp and tags, draws a speed diagram in
 * a WebView, and offers share and upload buttons.
 */
public class TrackDetailActivity extends AppCompatActivity implements TrackMeConstants
{

    private Track track;
    private WebView webView;
    private DiagramWebInterface webInterface;
    private TrackDetailViewModel viewModel;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_track_detail );
        Toolbar toolbar = findViewById( R.id.track_detail_toolbar );
        setSupportActionBar( toolbar );

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
        // The track comes in as a serializable extra. The views below read it without a null
        // check, so every caller must supply one. The extra is a copy: the screen works on the
        // cache's own track with that id, so that an upload's date and token are saved.
        Track extra = (Track) getIntent().getSerializableExtra( EXTRA_TRACK );
        track = ModelCache.getInstance( this ).getTracks().stream()
                .filter( t -> extra.getId().equals( t.getId() ) ).findFirst().orElse( extra );
        viewModel = ViewModelProviders.of( this ).get( TrackDetailViewModel.class );
        viewModel.setTrack( track );
        viewModel.uploadStatus = findViewById( R.id.track_detail_uploadState );

        updateTitle();

        FloatingActionButton shareBtn = findViewById( R.id.track_detail_share );

        shareBtn.setOnClickListener( v -> shareTrack() );

        FloatingActionButton uploadBtn = findViewById( R.id.track_detail_upload );

        uploadBtn.setOnClickListener( v -> uploadTrack() );

        TextView nameTV = findViewById( R.id.track_detail_name );

        nameTV.setText( track.getName() );

        TextView fileNameTV = findViewById( R.id.track_detail_fileName );

        fileNameTV.setText( track.getFileName() );

        // A null timestamp marks a track that is not uploaded yet. The timestamp view then keeps
        // its layout text.
        if ( track.getTimestamp() != null )
        {
            TextView timestampTV = findViewById( R.id.track_detail_timestamp );

            timestampTV.setText( SDF_NICE_NO_SECS.format( track.getTimestamp() ) );
        }

        TextView tagsTV = findViewById( R.id.track_detail_tags );
        // Example: type "bike" and tag "work" are shown as "bike,work".
        String   tags   = track.getType() + ","
                          + track.getTag();

        tagsTV.setText( tags );

        // The interface reads the track's file and is exposed to the page in onResume.
        webInterface = new DiagramWebInterface( this, track.getFileName() );
        webView = findViewById( R.id.track_detail_diagram );
    }

    /**
     * Settings and bindings are applied again on every resume. The asset page is then loaded
     * fresh, with history and cache cleared.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled( true );
        ws.setAllowFileAccess( true );
        ws.setDomStorageEnabled( true );
        ws.setAllowContentAccess( true );
        ws.setAllowFileAccessFromFileURLs( true );
        ws.setAllowUniversalAccessFromFileURLs( true );
        webView.clearHistory();
        webView.clearCache( true );

        WebViewClient webViewClient = new WebViewClient();

        // Bind the {@link WebViewClient}
        webView.setWebViewClient( webViewClient );

        WebChromeClient chromeClient = new WebChromeClient();

        webView.setWebChromeClient( chromeClient );

        // The page reaches this object under the global name "Android", so the script in the asset
        // must use the same name.
        webView.addJavascriptInterface( webInterface, "Android" );
        // Posting puts the load on the UI message queue, so it runs after the settings and
        // interface binding above.
        webView.post( () -> webView.loadUrl( "file:///android_asset/speed.html" ) );
    }

    @Override
    public void onDestroy()
    {
        // No WebView call may follow destroy(). The view model, which outlives a configuration
        // change, lets go of this activity's view.
        super.onDestroy();
        viewModel.uploadStatus = null;
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache( true );
        webView.destroy();
    }

    /**
     * Called by the system when the device configuration changes while your component is running.
     * Reloads the diagram after an orientation change.
     *
     * @param newConfig the new device configuration
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        // Only landscape and portrait changes reload the diagram. Other configuration changes
        // leave it as it is.
        if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
             newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
        {

            Log.d( "TM", "Orientation landscape " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) );
            Handler handler = new Handler();

            // The reload runs 100 ms later on this thread's looper, not inside the configuration
            // callback.
            handler.postDelayed( () -> webView.reload(), 100 );
        }
    }

    /**
     * The string resource is the title only when no track is set.
     */
    private void updateTitle()
    {
        String       title     = getResources().getText( R.string.title_track_details ).toString();
        ActionBar    actionBar = getSupportActionBar();

        if ( this.track != null )
        {
            title = this.track.getName();
        }
        if ( actionBar != null )
        {
            actionBar.setTitle( title );
        }
    }

    private void shareTrack()
    {
        Log.e( "TM", "Sharing the track" );
        if ( track != null )
        {
            // A non-null upload date counts as proof of upload. The web link is offered only with
            // the token the upload's answer gave, because the link is built from it.
            boolean isUploaded = track.getUpload() != null && track.getToken() != null;

            if ( isUploaded )
            {
                // Show a dialog where the user can select if he wants to share the track via link or via CSV data
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.trackShare );
                builder.setMessage( R.string.trackShareDescription );

                builder.setPositiveButton( R.string.trackCSVButton, ( dialog, id ) ->
                {
                    // User picked CSV data
                    callShareIntent( track, MIME_CSV );
                } );
                builder.setNegativeButton( R.string.trackLinkButton, ( dialog, id ) ->
                {
                    // User picked the web link
                    callShareIntent( track, MIME_LINK );
                } );

                AlertDialog dialog = builder.create();

                dialog.show();
            }
            else
            {
                // The track is not uploaded, skip the decision dialog
                callShareIntent( track, MIME_CSV );
            }
        }
        else
        {
            Snackbar.make( getCurrentFocus(), "Cannot share a null track", Snackbar.LENGTH_LONG ).show();
        }
    }

    /**
     * Waits on a thread of its own for up to 60 seconds for the FileUploader result, and shows it
     * on the UI thread.
     */
    private void uploadTrack()
    {
        if ( track != null )
        {
            // Run the upload in a background task and wait for its result.
            FileUploader                     uploader   = new FileUploader( this, track );
            AsyncTask<URL, Integer, Boolean> uploadTask = uploader.execute();

            new Thread( () ->
            {
                try
                {
                    // A null result is handled like false.
                    Boolean result = uploadTask.get( 60, TimeUnit.SECONDS );

                    runOnUiThread( () ->
                    {
                        if ( (result != null) && result )
                        {
                            ModelCache.getInstance( this ).saveData();
                            viewModel.updateUploadStatus();
                            Toast.makeText( this, R.string.message_suc_upload, Toast.LENGTH_SHORT ).show();
                            Log.println( Log.DEBUG, "TM", String.format( "Uploaded file '%s' successfully", track.getName() ) );
                        }
                        else
                        {
                            int code = uploader.getResponseCode();

                            // HTTP 409 (Conflict) is read as "already on the server".
                            if ( code == HttpURLConnection.HTTP_CONFLICT )
                            {
                                // The track already exists on the server: mark it as uploaded locally
                                if (track.getUpload()==null) {
                                    // Local state changes only when no upload date is set yet, so a repeated
                                    // 409 changes nothing. The answer holds no token, so shareTrack offers
                                    // no link for it.
                                    track.setUpload( new Date() );
                                    ModelCache.getInstance( this ).saveData();
                                    viewModel.updateUploadStatus();
                                }

                                Toast.makeText( this, R.string.message_exist_upload, Toast.LENGTH_SHORT ).show();
                            }
                            else
                            {
                                // any other response code
                                Toast.makeText( this, getString( R.string.message_fail_upload ) + code, Toast.LENGTH_SHORT ).show();
                            }
                        }
                    } );
                }
                catch ( TimeoutException e )
                {
                    // Both timeouts and other failures are only logged; the user sees no message.
                    Log.println( Log.DEBUG, "TM", String.format( "File upload '%s' failed because of a timeout", track.getName() ) );
                }
                catch ( Exception e )
                {
                    Log.println( Log.DEBUG, "TM", String.format( "File upload '%s' failed", track.getName() ) );
                }
            } ).start();
        }
        else
        {
            Snackbar.make( getCurrentFocus(), "Cannot upload a null track", Snackbar.LENGTH_LONG ).show();
        }
    }

    /**
     * Builds an ACTION_SEND intent for the given MIME type and opens a chooser. Any type other
     * than the two cases below sends an intent without extras.
     */
    private void callShareIntent( Track track, String type )
    {
        Intent sendIntent = new Intent();

        sendIntent.setType( type );
        sendIntent.setAction( Intent.ACTION_SEND );
        switch ( type )
        {
            case MIME_CSV: // CSV data
                sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Track-Me trip CSV data" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, "This is the CSV from my last trip. Maybe you want to analyze it?" );
                // get the dir where all track data is stored
                File dataDir      = getExternalFilesDir( null );
                // now we add the one filename we want to share
                File sharableFile = new File( dataDir, track.getFileName() );

                try
                {
                    // The authority must match the FileProvider declared for the app.
                    // getUriForFile throws IllegalArgumentException for a file outside that
                    // provider's configured paths.
                    Uri uri = FileProvider.getUriForFile( this, "org.callera.trackme.fileprovider", sharableFile );

                    sendIntent.putExtra( Intent.EXTRA_STREAM, uri );
                    // Never forget this or you get a "SecurityException: Permission Denial: ..."
                    sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                }
                catch ( IllegalArgumentException e )
                {
                    // The chooser still opens, with subject and text but no attachment.
                    Log.e( "TM", "The selected file can't be shared: " + sharableFile.toString(), e );
                }
                break;
            case MIME_LINK: // Web link
                // This branch is only reached for uploaded tracks, whose token ends the link.
                sendIntent.putExtra( Intent.EXTRA_TEXT, "This is the link from my last trip: https://shared-trips.example/trackme/" + track.getToken() );
                sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Track-Me trip web URL" );
                break;
        }
        Intent shareIntent = Intent.createChooser( sendIntent, "Track-Me" );

        startActivity( shareIntent );
    }
}
