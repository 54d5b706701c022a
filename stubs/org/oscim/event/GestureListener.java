// Plain stand-in for VTM's GestureListener, written for this project; not the library's code.
package org.oscim.event;

public interface GestureListener {
    /** Returns true when the gesture was handled. */
    boolean onGesture(Gesture g, MotionEvent e);
}
