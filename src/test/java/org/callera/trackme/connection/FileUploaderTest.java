/*
 * Runs FileUploader against the inherited server and checks when it stores an upload date and
 * token on the Track. That happens only after a successful upload, and not after a 409 for a name
 * already imported, a 404 from a wrong path, or a missing file, where the response code stays 0.
 */
package org.callera.trackme.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.callera.trackme.AppTestBase;
import org.callera.trackme.model.Track;
import org.junit.Test;

public class FileUploaderTest extends AppTestBase {

    private Track track(String name, boolean withFile) throws Exception {
        Track t = new Track();
        t.setName(name);
        t.setFileName(name + ".csv");
        if (withFile) {
            // With withFile false nothing is written, so the track names a file that does not
            // exist.
            Files.writeString(new File(app.getExternalFilesDir(null), t.getFileName()).toPath(),
                    "trackId,tag,type,timestamp,speed,lat,lon,bear,dist\nt,car,Business,1000,36,50.0,11.0,90.0,0.0,0.0\n");
        }
        return t;
    }

    private static boolean upload(FileUploader uploader) throws Exception {
        // execute() starts the upload, and get waits at most 10 seconds for its boolean result,
        // throwing TimeoutException if the upload hangs.
        return uploader.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void uploadStoresDateAndTokenOnceThenConflicts() throws Exception {
        Track t = track("trip", true);
        assertTrue(upload(new FileUploader(app, t)));
        assertNotNull(t.getUpload());
        // 36 characters of hex digits and dashes is the length of a UUID string in 8-4-4-4-12
        // form.
        assertTrue(t.getToken().matches("[0-9a-f-]{36}"));

        // The same name gives the same file name, trip.csv, so this second upload meets a name
        // that was already imported: the server answers 409 and the Track keeps no date or token.
        Track again = track("trip", true);
        FileUploader second = new FileUploader(app, again);
        assertFalse(upload(second));
        assertEquals(409, second.getResponseCode());
        assertNull(again.getUpload());
        assertNull(again.getToken());
    }

    @Test
    public void otherCodeOrMissingFileFails() throws Exception {
        FileUploader noFile = new FileUploader(app, track("gone", false));
        assertFalse(upload(noFile));
        // The code stays 0 because the upload fails before any HTTP answer arrives.
        assertEquals(0, noFile.getResponseCode());

        // The extra path segment in tm.host makes the upload URL miss the server's route, giving
        // 404; commit() writes at once, before the uploader is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("tm.host", "127.0.0.1:" + server.getAddress().getPort() + "/elsewhere").commit();
        Track t = track("lost", true);
        FileUploader wrongPath = new FileUploader(app, t);
        assertFalse(upload(wrongPath));
        assertEquals(404, wrongPath.getResponseCode());
        assertNull(t.getUpload());
    }
}
