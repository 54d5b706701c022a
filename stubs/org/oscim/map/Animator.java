// Plain stand-in for VTM's map animator (Animator), written for this project; not the library's code.
package org.oscim.map;

import org.oscim.core.MapPosition;

/** Does not animate: the map takes the target position at once. */
public class Animator {
    private final Map map;

    Animator(Map map) { this.map = map; }

    public void animateTo(long duration, MapPosition pos) {
        Map.copyPosition(pos, map.position());
    }
}
