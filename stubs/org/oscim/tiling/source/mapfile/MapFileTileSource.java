// Plain stand-in for VTM's MapFileTileSource, written for this project; not the library's code.
package org.oscim.tiling.source.mapfile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.oscim.core.BoundingBox;

/** A mapsforge binary map file; opening it reads the header's bounding box. */
public class MapFileTileSource {
    private static final byte[] MAGIC = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
    private String path;
    private MapInfo mapInfo;

    /** Returns whether the path names an existing file. */
    public boolean setMapFile(String path) {
        this.path = path;
        return path != null && new File(path).isFile();
    }

    /** The header read by open(), or null before. */
    public MapInfo getMapInfo() { return mapInfo; }

    /** Reads the header; fails on a missing file, a wrong magic, a short file or a bad box. */
    public void open() throws IOException {
        if (path == null) throw new IOException("no map file set");
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("not a mapsforge map file: " + path);
            in.readInt();  // header size
            in.readInt();  // file version
            in.readLong(); // file size
            in.readLong(); // creation date
            double minLat = in.readInt() / 1e6, minLon = in.readInt() / 1e6;
            double maxLat = in.readInt() / 1e6, maxLon = in.readInt() / 1e6;
            if (minLat < -90 || maxLat > 90 || minLon < -180 || maxLon > 180
                    || minLat > maxLat || minLon > maxLon) {
                throw new IOException("invalid bounding box in " + path);
            }
            mapInfo = new MapInfo(new BoundingBox(minLat, minLon, maxLat, maxLon));
        } catch (EOFException e) {
            throw new IOException("map file too short: " + path, e);
        }
    }
}
