// Stand-in for the Google Play services ads SDK (not served by any registry): only the members this app calls.
package com.google.android.gms.ads;

/** An ad's size in dp; FLUID fills the width of its parent. */
public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /**
     * FLUID here is -1 by -2, but the Google ads SDK gives FLUID -3 by -4.
     */
    public static final AdSize FLUID = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isFluid() {
        return mWidth == FULL_WIDTH && mHeight == AUTO_HEIGHT;
    }

    @Override
    public String toString() {
        return isFluid() ? "fluid" : mWidth + "x" + mHeight;
    }
}
