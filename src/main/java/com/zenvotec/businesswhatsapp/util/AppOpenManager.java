/*
 * Loads and shows an app-open ad whenever the whole process comes to the foreground. Activity
 * lifecycle callbacks keep the current activity, and ProcessLifecycleOwner's ON_START, delivered
 * through the generated adapter, calls onStart. At most one loaded ad is held and used for up to 4
 * hours. A show with no usable ad starts a load instead, and dismissing a shown ad clears it and
 * loads the next one.
 */
package com.zenvotec.businesswhatsapp.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.zenvotec.businesswhatsapp.R;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    /**
     * Set on every start and resume and cleared on any destroy. It supplies the ad unit string and
     * is the activity the ad is shown over.
     */
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load; 0 until an ad has loaded.
     */
    private long loadTime = 0L;
    private final MyStatusApp application;

    public AppOpenManager(MyStatusApp application) {

        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest( ) {
        return new AdRequest.Builder().build();
    }

    /**
     * With hours 4 the limit is 14,400,000 ms: an ad loaded 3 h 59 min ago passes and one loaded
     * exactly 4 h ago does not.
     */
    private boolean wasLoadedWithinHours(long hours) {
        return (new Date().getTime() - this.loadTime < 3600000L * hours);
    }

    public void loadAd( ) {
        // Skips loading while a fresh ad is held, so repeated foregrounding does not request
        // duplicates.
        if (isAdAvailable())
            return;
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback( ) {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {}
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                AppOpenManager.this.appOpenAd = ad;
                AppOpenManager.this.loadTime = (new Date()).getTime();
            }
        };
        AdRequest adRequest = createAdRequest();
        try {
            // Any exception, including none being current when currentActivity is null, silently
            // drops this load until the next try.
            AppOpenAd.load(this.application, currentActivity.getString(R.string.app_open), adRequest, 1, this.loadCallback);
        } catch (Exception e){}
    }

    public boolean isAdAvailable( ) {
        return (this.appOpenAd != null && wasLoadedWithinHours(4L));
    }

    public void showAdIfAvailable( ) {
        if (!isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }
        Log.d("AppOpenManager", "Will show ad.");
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback( ) {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared before reloading, because loadAd returns early while isAdAvailable still
                // sees the old ad.
                AppOpenManager.this.appOpenAd = null;
                AppOpenManager.this.loadAd();
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {}
            @Override
            public void onAdShowedFullScreenContent() {}
        };
        this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        // With ads disabled the loaded ad is neither shown nor cleared, so it stays available
        // until it is 4 hours old.
        if(!AppConstants.isAdDisabled)
            this.appOpenAd.show(this.currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any activity's destroy clears the reference, even if another activity is current; the
        // next start or resume sets it again.
        this.currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart( ) {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
