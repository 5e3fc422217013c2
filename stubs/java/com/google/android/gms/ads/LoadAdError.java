// Stand-in for the ads SDK's LoadAdError (ads SDK not served here): the error every load reports.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's, this one has no getResponseInfo.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
