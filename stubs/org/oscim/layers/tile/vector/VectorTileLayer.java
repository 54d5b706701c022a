// Plain stand-in for VTM's VectorTileLayer, written for this project; not the library's code.
package org.oscim.layers.tile.vector;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class VectorTileLayer extends Layer {
    protected final MapFileTileSource mTileSource;

    public VectorTileLayer(Map map, MapFileTileSource tileSource) {
        super(map);
        mTileSource = tileSource;
    }
}
