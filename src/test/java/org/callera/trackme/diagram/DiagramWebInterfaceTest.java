/*
 * Checks that loadData turns a track CSV into a JSON array of timestamp and speed pairs, dropping
 * rows that do not parse, and that a missing file gives "[]".
 */
package org.callera.trackme.diagram;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.callera.trackme.AppTestBase;
import org.junit.Test;

public class DiagramWebInterfaceTest extends AppTestBase {

    @Test
    public void loadDataKeepsOnlyGoodRows() throws Exception {
        // Of the four data rows, the 2000 row has nine fields instead of ten and the 3000 row has
        // "fast" as its speed, so only the 1000 and 4000 rows remain.
        Files.writeString(new File(app.getExternalFilesDir(null), "d.csv").toPath(),
                "trackId,tag,type,timestamp,speed,lat,lon,bear,dist\n"
                        + "t,car,Business,1000,36,50.0,11.0,90.0,0.0,0.0\n"
                        + "t,car,Business,2000,72,50.001,11.1,90.0,111.2\n"
                        + "t,car,Business,3000,fast,50.002,11.0,90.0,111.2,222.4\n"
                        + "t,car,Business,4000,54,50.003,11.0,90.0,111.2,333.6\n");
        assertEquals("[{\"timestamp\":1000,\"value\":36},{\"timestamp\":4000,\"value\":54}]",
                new DiagramWebInterface(app, "d.csv").loadData());
        assertEquals("[]", new DiagramWebInterface(app, "missing.csv").loadData());
    }
}
