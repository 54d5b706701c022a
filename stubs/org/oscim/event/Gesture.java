// Plain stand-in for VTM's Gesture, written for this project; not the library's code.
package org.oscim.event;

public interface Gesture {
    final class LongPress implements Gesture {}

    Gesture LONG_PRESS = new LongPress();
}
