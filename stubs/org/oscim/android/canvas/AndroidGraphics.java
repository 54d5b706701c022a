// Plain stand-in for VTM's Android graphics helper (AndroidGraphics), written for this project; not the library's code.
package org.oscim.android.canvas;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.oscim.backend.canvas.Bitmap;

public final class AndroidGraphics {
    private AndroidGraphics() {}

    /** Draws the drawable at its intrinsic size (at least 1x1) into a new bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        android.graphics.Bitmap bitmap =
                android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return new Wrapped(bitmap);
    }

    private static final class Wrapped implements Bitmap {
        final android.graphics.Bitmap bitmap;

        Wrapped(android.graphics.Bitmap bitmap) { this.bitmap = bitmap; }
    }
}
