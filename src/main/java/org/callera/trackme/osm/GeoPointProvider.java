/*
 * Loads a track's recorded positions from a CSV file and uses them to set up an osmdroid map: it
 * picks the tile source, centres the view and draws the route as a line. The constructor reads the
 * file once into a point list held in a field. centerMap and drawOverlay both use that list.
 * refreshData re-reads the file into the same list. A missing or unreadable file leaves the list
 * empty; the map then centres on a fixed point and gets no line.
 */
package org.callera.trackme.osm;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class GeoPointProvider {
    private final Context context;
    private final File dataDir;
    private final String fileName;
    /**
     * Filled once by the constructor and afterwards only changed in place by refreshData, so the
     * field always holds the same list object.
     */
    private List<GeoPoint> geoPoints;

    public GeoPointProvider(Context context, String fileName) {
        this.context = context;
        this.dataDir = context.getExternalFilesDir(null);
        this.fileName = fileName;
        this.geoPoints = createGeoPoints();
    }

    /**
     * Clears and refills the existing list rather than assigning a new one, so this list instance
     * stays the one in use.
     */
    public void refreshData() {
        this.geoPoints.clear();
        this.geoPoints.addAll(createGeoPoints());
    }

    /**
     * Returns an empty list when the file name is null or the file does not exist. If an
     * IOException occurs mid-read, the points already parsed are still returned. A row that fails
     * to parse is logged and skipped, and reading goes on.
     */
    private List<GeoPoint> createGeoPoints() {
        Log.d("TM", "Create data set for track " + this.fileName);
        List<GeoPoint> geoPoints = new ArrayList<>();
        File csvFile = null;
        if (fileName != null) {
            csvFile = new File(this.dataDir, this.fileName);
        }

        if (csvFile != null && csvFile.exists()) {
            // Both readers are closed by try-with-resources, even when reading fails.
            try (FileReader fr = new FileReader(csvFile);
                    BufferedReader br = new BufferedReader(fr)) {
                String line;
                boolean first = true;
                while ((line = br.readLine()) != null) {
                    // skip the header line
                    if (first) {
                        first = false;
                        continue;
                    }
                    // String.split drops trailing empty strings, so a row ending in empty fields
                    // has fewer than the 10 columns LocationHandler writes and is skipped. A
                    // quoted field that holds a comma also changes the count.
                    String[] columns = line.split(",");
                    if (columns.length != 10) {
                        Log.e("TM", String.format("[%s] Cannot parse file with an invalid column size", fileName));
                        continue;
                    }

                    // columns 5 and 6 hold latitude and longitude
                    try {
                        double latitude = Double.parseDouble(columns[5]);
                        double longitude = Double.parseDouble(columns[6]);

                        // For example, a ten-field row with "50.1" and "11.6" in those two columns
                        // becomes GeoPoint(50.1, 11.6), added in file order.
                        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                        geoPoints.add(geoPoint);
                    } catch (Exception e) {
                        Log.e("TM", String.format("[%s] Cannot parse timestamp or speed value from file", fileName), e);
                    }
                }
            } catch (IOException e) {
                Log.e("TM", String.format("[%s] Cannot read file", fileName), e);
            }
        }

        return geoPoints;
    }

    /**
     * Returns null when the root view is null or holds no view with that id. centerMap and
     * drawOverlay accept that null and do nothing.
     */
    public MapView configureMapView(View rootView, int mapId) {
        if (rootView == null) return null;
        MapView mapView = rootView.findViewById(mapId);
        if (mapView == null) return null;

        ITileSource tileSource = new XYTileSource(
                "DIM", 5, 20, 256, ".png",
                new String[] { "https://map.tiles.example/", "http://tile.openstreetmap.org/"},
                "© OpenStreetMap contributors");
        mapView.setTileSource(tileSource);

        // Whichever tile source is set last is the one the map uses. centerMap sets MAPNIK again
        // as well.
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        mapView.setMultiTouchControls(true);

        return mapView;
    }

    public void centerMap(MapView mapView, double zoomLevel) {
        if (mapView == null) return;

        // Written as a negated comparison so that zero, negative values and NaN all fall back to
        // 11.0, since NaN > 0 is false.
        if (!(zoomLevel > 0)) {
            zoomLevel = 11.0;
        }

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        IMapController mapController = mapView.getController();
        mapController.setZoom(zoomLevel);

        // With no points there is nothing to centre on, so a fixed coordinate is used and no
        // midpoint is computed.
        if (this.geoPoints.isEmpty()) {
            GeoPoint centerPoint = new GeoPoint(50.9277386, 11.5944852);
            mapController.setCenter(centerPoint);
            return;
        }

        GeoPoint startPoint = this.geoPoints.get(0);
        GeoPoint stopPoint = this.geoPoints.get(this.geoPoints.size() - 1);

        // Midpoint of the first and last points only, not of the whole route. For example, a start
        // at latitude 50.0 and an end at 51.0 gives 50.5. A round trip that ends where it began
        // centres on its start.
        double cLat = startPoint.getLatitude() + ((stopPoint.getLatitude() - startPoint.getLatitude()) / 2.0);
        double cLon = startPoint.getLongitude() + ((stopPoint.getLongitude() - startPoint.getLongitude()) / 2.0);

        GeoPoint centerPoint = new GeoPoint(cLat, cLon);

        mapController.setCenter(centerPoint);
    }

    public void drawOverlay(MapView mapView) {
        if (mapView == null) return;

        if (this.geoPoints.isEmpty()) return;

        // Each call adds a new overlay, so calling twice draws the line twice. Alpha 80 of 255
        // makes the blue line partly transparent.
        Polyline polyline=new Polyline();
        polyline.setColor(Color.argb(80, 0, 0, 255));
        polyline.setWidth(10f);
        polyline.setPoints(this.geoPoints);
        polyline.setTitle("A sample polygon");

        mapView.getOverlays().add(polyline);
    }


}
