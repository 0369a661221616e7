package org.callera.trackme.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.callera.trackme.TrackMeConstants;
import org.callera.trackme.model.Track;

/**
 * This is an AsyncTask implementation for uploading a file to the server
 */
public class FileUploader
        extends AsyncTask<URL, Integer, Boolean> {
    /** Holds the data of the file to store */
    private final File file;

    /** holds the tracks information */
    private final Track track;

    /** the url of the server's rest service */
    private final String urlString;

    /** the shared preferences of the platform*/
    private final SharedPreferences sharedPreferences;

    /**
     * Stays 0 until the server answers, so 0 means no response code was received.
     */
    private int responseCode = 0;

    /**
     * Asynchronous task for uploading a csv file to the server.
     *
     * @param context the context used for preferences and file location
     * @param track the track whose file shall be uploaded
     */
    public FileUploader(Context context, Track track) {
        this.track = track;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // retrieve configuration details from shared prefs
        String host = sharedPreferences.getString(TrackMeConstants.PREF_KEY_HOST, "192.168.1.117:8080");
        String protocol = sharedPreferences.getString(TrackMeConstants.PREF_KEY_PROTOCOL, "http");
        // The path key has no "tm." prefix. When it is unset, the default path ends with the track
        // name.
        String relativePath = sharedPreferences.getString("path", "trackme/csv/import/"+track.getName());
        urlString = String.format("%s://%s/%s", protocol, host, relativePath);

        // get the file of the track
        File dataDir = context.getExternalFilesDir(null);
        file = new File(dataDir, track.getFileName());
    }

    /** @return the response code of the server */
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        // The passed URLs are ignored. The target is built from preferences in the constructor.
        return upload();
    }

    /**
     * Upload request
     * @return true, if successful
     */
    private boolean upload()
    {
        URL url = getUrl();

        HttpURLConnection con = null;

        // retrieve headers from shared preferences
        String vehicle = sharedPreferences.getString(TrackMeConstants.PREF_KEY_TAG, TrackMeConstants.PREF_DEFAULT_TAG);
        String fuel = sharedPreferences.getString("tm.fuel", "diesel");
        String engine = sharedPreferences.getString("tm.engineSize", "medium");
        // Consumption has no default, so its header is sent only when the preference is set.
        String consumption = sharedPreferences.getString("tm.consumption", null);

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {

            long size = file.length();
            Log.d("TM", String.format("[%s] Connecting for upload", file.getName()));

            // Prepare the url connection
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            // Fixed-length streaming sends the size up front. The bytes written must then total
            // exactly this size, or the connection fails.
            con.setFixedLengthStreamingMode(size);
            con.setDoOutput(true);

            con.setRequestProperty("Content-Type", TrackMeConstants.MIME_CSV);
            con.setRequestProperty("FileName", file.getName());
            // more upload parameters
            if (vehicle != null)
                con.setRequestProperty("VehicleType", vehicle);
            if (engine != null)
                con.setRequestProperty("EngineSize", engine);
            if (fuel != null)
                con.setRequestProperty("FuelType", fuel);
            if (consumption != null)
                con.setRequestProperty("Consumption", consumption);
            con.connect();

            Log.d("TM", String.format("[%s] Uploading csv data", file.getName()));

            // startup upload
            try (BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream())) {
                byte[] buffer = new byte[4096];
                int reads;

                // read returns -1 at end of file, which ends the loop.
                while ((reads = bis.read(buffer)) > 0)
                {
                    bos.write(buffer, 0, reads);
                }
            }

            // analyse response
            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                DataInputStream in = new DataInputStream(con.getInputStream());
                Gson gson = new GsonBuilder().create();
                Track t = gson.fromJson(new InputStreamReader(in), Track.class);
                // The track is updated only on HTTP 200. Its token comes from the Track parsed
                // from the response body.
                track.setUpload(new Date());
                track.setToken(t.getToken());
                Log.d("TM", String.format("[%s] Successfully uploaded csv data", track.getFileName()));
                return true;
            } else {
                // getResponseCode returns the code already received, so this does not send a
                // second request.
                Log.d("TM", String.format("[%s] File uploade returned code '%s'", file.getName(), con.getResponseCode()));
            }
        } catch (FileNotFoundException e) {
            Log.e("TM", String.format("[%s] Cannot open file", file.getName()), e);
        } catch (IOException e) {
            Log.e("TM", String.format("[%s] IO error for file", file.getName()), e);
        } catch (Exception e) {
            Log.e("TM", String.format("[%s] Error for file", file.getName()), e);
        } finally {
            if (con != null)
                con.disconnect();
        }

        // Any failure, or any non-200 response, ends here with false.
        return false;
    }

    /**
     * Tests, if there is a currently active network connection
     * @param ctx the context
     * @return {@code true}, if there is a network connection, otherwise {@code false}
     */
    static boolean isOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Offline when there is no active network, or when the active network is not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Request the url
     * @return the url
     */
    private URL getUrl() {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e("TM", String.format("Error creating URL: '%s'", urlString));
        }
        return null;
    }
}
