// Plain stand-in for VTM's MapInfo, written for this project; not the library's code.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.BoundingBox;

/** What is read from a map file's header. */
public class MapInfo {
    public final BoundingBox boundingBox;

    MapInfo(BoundingBox boundingBox) { this.boundingBox = boundingBox; }
}
