/*
 * Checks that drawOverlay reads a track CSV and adds one Polyline to a MapView built from the
 * latitude and longitude of the rows that parse, and adds no overlay when the file is missing.
 */
package org.callera.trackme.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.callera.trackme.AppTestBase;
import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class GeoPointProviderTest extends AppTestBase {

    @Test
    public void drawsGoodPointsAsPolyline() throws Exception {
        // The 2000 row has nine fields and the 3000 row has "north" as its latitude, so only the
        // 1000 and 4000 points remain, in file order.
        Files.writeString(new File(app.getExternalFilesDir(null), "g.csv").toPath(),
                "trackId,tag,type,timestamp,speed,lat,lon,bear,dist\n"
                        + "t,car,Business,1000,36,50.0,11.0,90.0,0.0,0.0\n"
                        + "t,car,Business,2000,72,50.001,11.1,90.0,111.2\n"
                        + "t,car,Business,3000,72,north,11.0,90.0,111.2,222.4\n"
                        + "t,car,Business,4000,54,50.003,11.2,90.0,111.2,333.6\n");
        // osmdroid's Configuration is loaded from the app's default preferences before any MapView
        // is built.
        Configuration.getInstance().load(app, PreferenceManager.getDefaultSharedPreferences(app));
        MapView map = new MapView(app);
        new GeoPointProvider(app, "g.csv").drawOverlay(map);
        assertEquals(1, map.getOverlays().size());
        List<GeoPoint> points = ((Polyline) map.getOverlays().get(0)).getActualPoints();
        assertEquals(2, points.size());
        assertEquals(new GeoPoint(50.0, 11.0), points.get(0));
        assertEquals(new GeoPoint(50.003, 11.2), points.get(1));

        // A missing file adds nothing at all, not even an empty Polyline.
        MapView empty = new MapView(app);
        new GeoPointProvider(app, "missing.csv").drawOverlay(empty);
        assertTrue(empty.getOverlays().isEmpty());
    }
}
