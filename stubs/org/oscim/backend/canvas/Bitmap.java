// Plain stand-in for VTM's backend bitmap type (Bitmap), written for this project; not the library's code.
package org.oscim.backend.canvas;

/** A bitmap handed to marker symbols; the app calls nothing on it. */
public interface Bitmap {
}
