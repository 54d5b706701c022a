// Plain stand-in for VTM's BoundingBox, written for this project; not the library's code.
package org.oscim.core;

/** A latitude/longitude box in degrees. */
public class BoundingBox {
    private final double minLat, minLon, maxLat, maxLon;

    public BoundingBox(double minLat, double minLon, double maxLat, double maxLon) {
        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
    }

    public GeoPoint getCenterPoint() {
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }
}
