// Plain stand-in for VTM's MarkerSymbol, written for this project; not the library's code.
package org.oscim.layers.marker;

import org.oscim.backend.canvas.Bitmap;

/** A bitmap with its anchor, relative to the bitmap's size (0.5, 1 = bottom centre). */
public class MarkerSymbol {
    protected final Bitmap mBitmap;
    protected final float mRelX, mRelY;

    public MarkerSymbol(Bitmap bitmap, float relX, float relY) {
        mBitmap = bitmap;
        mRelX = relX;
        mRelY = relY;
    }
}
