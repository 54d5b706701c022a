// Plain stand-in for VTM's MarkerItem, written for this project; not the library's code.
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

public class MarkerItem {
    protected final String mTitle, mDescription;
    protected final GeoPoint mGeoPoint;
    protected MarkerSymbol mMarker;

    public MarkerItem(String title, String description, GeoPoint point) {
        mTitle = title;
        mDescription = description;
        mGeoPoint = point;
    }

    public void setMarker(MarkerSymbol marker) { mMarker = marker; }
}
