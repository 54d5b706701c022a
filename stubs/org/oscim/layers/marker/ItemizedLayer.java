// Plain stand-in for VTM's ItemizedLayer, written for this project; not the library's code.
package org.oscim.layers.marker;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class ItemizedLayer<Item> extends Layer {
    protected final MarkerSymbol mDefaultMarker;
    protected final List<Item> mItemList = new ArrayList<>();

    public ItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        super(map);
        mDefaultMarker = defaultMarker;
    }

    public boolean addItem(Item item) { return mItemList.add(item); }

    public void removeAllItems() { mItemList.clear(); }
}
