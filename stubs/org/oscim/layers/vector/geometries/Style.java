// Plain stand-in for VTM's vector Style, written for this project; not the library's code.
package org.oscim.layers.vector.geometries;

/**
 * Holds only stroke, generalization and fixed settings; VTM's Style builder also takes fill colour
 * and alpha.
 */
public class Style {
    protected final boolean mFixed;
    protected final int mGeneralization, mStrokeColor;
    protected final float mStrokeWidth;

    private Style(Builder b) {
        mFixed = b.fixed;
        mGeneralization = b.generalization;
        mStrokeColor = b.strokeColor;
        mStrokeWidth = b.strokeWidth;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private boolean fixed;
        private int generalization, strokeColor;
        private float strokeWidth;

        public Builder fixed(boolean fixed) { this.fixed = fixed; return this; }

        public Builder generalization(int generalization) { this.generalization = generalization; return this; }

        public Builder strokeColor(int color) { strokeColor = color; return this; }

        public Builder strokeWidth(float width) { strokeWidth = width; return this; }

        public Style build() { return new Style(this); }
    }
}
