// Plain stand-in for VTM's map (Map), written for this project; not the library's code.
package org.oscim.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/** Keeps the map's state (position, layers, theme); renders nothing. */
public class Map {
    private final MapView view;
    private final List<Layer> layers = new ArrayList<>();
    private final MapPosition position = new MapPosition();
    private final Viewport viewport = new Viewport(this);
    private final Animator animator = new Animator(this);
    private VtmThemes theme;

    public Map(MapView view) { this.view = view; }

    /** The live list of layers. */
    public List<Layer> layers() { return layers; }

    /** A copy of the current position. */
    public MapPosition getMapPosition() {
        MapPosition copy = new MapPosition();
        copyPosition(position, copy);
        return copy;
    }

    public void setMapPosition(double latitude, double longitude, double scale) {
        position.setPosition(latitude, longitude);
        position.setScale(scale);
    }

    public Viewport viewport() { return viewport; }

    public Animator animator() { return animator; }

    public void updateMap(boolean redraw) {
        if (redraw) view.postInvalidate();
    }

    /** Opens the tile source and adds a layer for it; throws IllegalStateException if it cannot be opened. */
    public VectorTileLayer setBaseMap(MapFileTileSource tileSource) {
        try {
            tileSource.open();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open map file: " + e.getMessage(), e);
        }
        VectorTileLayer layer = new VectorTileLayer(this, tileSource);
        layers.add(layer);
        return layer;
    }

    public void setTheme(VtmThemes theme) { this.theme = theme; }

    MapPosition position() { return position; }

    MapView view() { return view; }

    static void copyPosition(MapPosition from, MapPosition to) {
        to.latitude = from.latitude;
        to.longitude = from.longitude;
        to.scale = from.scale;
        to.bearing = from.bearing;
        to.tilt = from.tilt;
    }
}
