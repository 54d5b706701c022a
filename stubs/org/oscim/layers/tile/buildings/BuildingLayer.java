// Plain stand-in for VTM's BuildingLayer, written for this project; not the library's code.
package org.oscim.layers.tile.buildings;

import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;

public class BuildingLayer extends Layer {
    protected final VectorTileLayer mTileLayer;

    public BuildingLayer(Map map, VectorTileLayer tileLayer) {
        super(map);
        mTileLayer = tileLayer;
    }
}
