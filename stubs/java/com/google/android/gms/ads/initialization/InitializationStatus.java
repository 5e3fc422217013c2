// Stand-in for the ads SDK's InitializationStatus (ads SDK not served here): nothing is read from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
