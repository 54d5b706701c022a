// Plain stand-in for VTM's GeoPoint, written for this project; not the library's code.
package org.oscim.core;

public class GeoPoint {
    private final double latitude, longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
