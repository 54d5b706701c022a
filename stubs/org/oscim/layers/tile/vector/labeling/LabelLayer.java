// Plain stand-in for VTM's LabelLayer, written for this project; not the library's code.
package org.oscim.layers.tile.vector.labeling;

import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;

public class LabelLayer extends Layer {
    protected final VectorTileLayer mTileLayer;

    public LabelLayer(Map map, VectorTileLayer tileLayer) {
        super(map);
        mTileLayer = tileLayer;
    }
}
