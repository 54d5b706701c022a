// Plain stand-in for VTM's PathLayer, written for this project; not the library's code.
package org.oscim.layers.vector;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class PathLayer extends Layer {
    protected final Style mStyle;
    protected final List<GeoPoint> mPoints = new ArrayList<>();

    public PathLayer(Map map, Style style) {
        super(map);
        mStyle = style;
    }

    /** Replaces the path with a copy of the given points. */
    public void setPoints(List<GeoPoint> points) {
        mPoints.clear();
        mPoints.addAll(points);
    }
}
