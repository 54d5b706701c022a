// Plain stand-in for VTM's map viewport (Viewport), written for this project; not the library's code.
package org.oscim.map;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/** Web-Mercator screen-to-map maths; the view centre is the map position, bearing and tilt are ignored. */
public class Viewport {
    private static final double MAX_LAT = 85.05112877980659;
    private final Map map;

    Viewport(Map map) { this.map = map; }

    public GeoPoint fromScreenPoint(float x, float y) {
        MapPosition pos = map.position();
        double worldSize = 256 * pos.scale;
        double lat0 = Math.max(-MAX_LAT, Math.min(MAX_LAT, pos.latitude));
        double sinLat = Math.sin(Math.toRadians(lat0));
        double cx = (pos.longitude + 180) / 360;
        double cy = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        double mx = cx + (x - map.view().getWidth() / 2.0) / worldSize;
        double my = cy + (y - map.view().getHeight() / 2.0) / worldSize;
        my = Math.min(1, Math.max(0, my));
        double lon = mx * 360 - 180;
        double lat = 90 - 360 * Math.atan(Math.exp((my - 0.5) * 2 * Math.PI)) / Math.PI;
        return new GeoPoint(lat, lon);
    }

    public int getMaxZoomLevel() { return 20; }

    public float getMaxTilt() { return 65f; }

    public float getMinTilt() { return 0f; }
}
