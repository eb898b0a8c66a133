/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation;

import android.content.Context;

/** The banner format; its sizes are the fixed 320 x 50 dp whatever width is asked for. */
public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", new Size(320, 50));

    private final String label;
    private final Size size;

    private MaxAdFormat(String label, Size size) {
        this.label = label;
        this.size = size;
    }

    public Size getSize() { return size; }

    public Size getAdaptiveSize(int widthDp, Context context) { return size; }

    public Size getAdaptiveSize(Context context) { return size; }

    @Override public String toString() { return label; }

    /** A size in dp. */
    public static final class Size {
        private final int width;
        private final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() { return width; }

        public int getHeight() { return height; }
    }
}
