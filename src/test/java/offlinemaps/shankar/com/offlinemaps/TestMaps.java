package offlinemaps.shankar.com.offlinemaps;

import android.os.Environment;

import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.CmdArgs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Map data that the tests make themselves: a map file's header with its bounding box, and a routing graph. */
class TestMaps {
    /** The test grid: street r runs at latitude LAT0 + r·STEP, avenue c at longitude LON0 + c·STEP. */
    static final double LAT0 = 48.1, LON0 = 11.5, STEP = 0.002, LAT1 = LAT0 + 3 * STEP, LON1 = LON0 + 3 * STEP;
    static final String[] STREETS = {"Elm Street", "Oak Street", "Pine Street", "Ash Street"},
            AVENUES = {"First Avenue", "Second Avenue", "Third Avenue", "Fourth Avenue"};

    /** The folder that the app keeps its maps in. */
    static File maps() {
        return new File(Environment.getExternalStorageDirectory(), "Offline Maps/Maps");
    }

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

    /** Imports the grid (residential, named) into a GraphHopper 0.9.0 graph folder that the app can load. */
    static File buildGraph(File folder) throws IOException {
        StringBuilder osm = new StringBuilder("<osm version='0.6'>");
        for (int i = 0; i < 16; i++) {
            osm.append("<node id='" + (i + 1) + "' lat='" + (LAT0 + i / 4 * STEP) + "' lon='" + (LON0 + i % 4 * STEP) + "'/>");
        }
        osm.append("<node id='17' lat='" + (LAT0 - STEP) + "' lon='" + LON0 + "'/>");
        for (int w = 0; w < 8; w++) {
            osm.append("<way id='" + (w + 1) + "'>");
            for (int j = 0; j < 4; j++) osm.append("<nd ref='" + (w < 4 ? w * 4 + j + 1 : j * 4 + w - 3) + "'/>");
            osm.append("<tag k='highway' v='residential'/><tag k='name' v='" + (w < 4 ? STREETS[w] : AVENUES[w - 4]) + "'/></way>");
        }
        // A one-way dead end south from Elm Street's west end: no car can leave it.
        osm.append("<way id='9'><nd ref='1'/><nd ref='17'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>");
        File xml = File.createTempFile("grid", ".osm");
        Files.write(xml.toPath(), osm.append("</osm>").toString().getBytes());
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.init(new CmdArgs().put("datareader.file", xml.getPath()).put("graph.location", folder.getPath())
                .put("graph.dataaccess.segment_size", 4096));
        hopper.setEncodingManager(new EncodingManager("car,bike,foot"));
        hopper.getCHFactoryDecorator().addWeighting("shortest");
        hopper.getCHFactoryDecorator().addWeighting("fastest");
        hopper.importOrLoad();
        hopper.close();
        xml.delete();
        return folder;
    }
}
