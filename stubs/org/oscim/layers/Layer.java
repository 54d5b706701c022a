// Plain stand-in for VTM's Layer, written for this project; not the library's code.
package org.oscim.layers;

import org.oscim.map.Map;

public abstract class Layer {
    protected final Map mMap;

    public Layer(Map map) { mMap = map; }
}
