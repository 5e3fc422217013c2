// Stand-in for the ads SDK's MediaContent (ads SDK not served here): a native ad's media, nothing called on it.
package com.google.android.gms.ads;

public interface MediaContent {
}
