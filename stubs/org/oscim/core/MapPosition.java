// Plain stand-in for VTM's MapPosition, written for this project; not the library's code.
package org.oscim.core;

/** Centre (degrees), scale (zoom level z gives scale 2^z), bearing and tilt of the map. */
public class MapPosition {
    public double latitude, longitude, scale = 1;
    public float bearing, tilt;

    public double getScale() { return scale; }

    public void setScale(double scale) { this.scale = scale; }

    /** floor(log2(scale)). */
    public int getZoomLevel() { return Math.getExponent(scale); }

    /** scale = 1 << zoomLevel. */
    public void setZoomLevel(int zoomLevel) { scale = Math.scalb(1.0, zoomLevel); }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setPosition(GeoPoint point) { setPosition(point.getLatitude(), point.getLongitude()); }

    public void setBearing(float bearing) { this.bearing = bearing; }

    public void setTilt(float tilt) { this.tilt = tilt; }
}
