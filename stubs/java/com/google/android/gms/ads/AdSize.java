// Stand-in for the ads SDK's AdSize (ads SDK not served here): a width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The SDK's class also has getWidth, getHeight and constants such as BANNER; this one has none.
 */
public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner as wide as asked, 50 dp high (no ad server to size it here). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
