// Stand-in for the ads SDK's FullScreenContentCallback (ads SDK not served here): callbacks do nothing unless overridden.
package com.google.android.gms.ads;

/**
 * The SDK's class also has onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
