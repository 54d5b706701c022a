package offlinemaps.shankar.com.offlinemaps;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Map data that the tests make themselves: a map file's header with its bounding box. */
class TestMaps {

    /** Writes the header of a mapsforge binary map file whose bounding box is the given one. */
    static File writeMapFile(File file, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("mapsforge binary OSM");
        out.writeInt(60);
        out.writeInt(3);
        out.writeLong(80);
        out.writeLong(System.currentTimeMillis());
        for (double degrees : new double[]{minLat, minLon, maxLat, maxLon}) {
            out.writeInt((int) Math.round(degrees * 1e6));
        }
        out.close();
        return file;
    }
}
