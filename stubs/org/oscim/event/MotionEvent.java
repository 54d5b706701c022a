// Plain stand-in for VTM's MotionEvent, written for this project; not the library's code.
package org.oscim.event;

public abstract class MotionEvent {
    public abstract float getX();

    public abstract float getY();
}
