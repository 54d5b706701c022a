// Plain stand-in for VTM's VtmThemes, written for this project; not the library's code.
package org.oscim.theme;

public enum VtmThemes {
    DEFAULT, TRONRENDER
}
