/*
 * Splash screen that sets up the app and then hands off to the home or language screen. It
 * initialises mobile ads, starts a remote-config fetch that copies ad unit ids into AppConstants,
 * and schedules a NotificationsWorker run every two hours. Whichever comes first of the splash
 * interstitial loading, failing, or a 10-second timer opens HomeActivity, if a language was
 * already chosen, or LanguagesActivity otherwise. The shared navigated flag stops the later paths
 * once one has started a screen or back was pressed. A loaded ad is left in
 * AppConstants.splashInterstitial for the next screen.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.services.NotificationsWorker;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.util.concurrent.TimeUnit;

public class AppSplashActivity extends AppCompatActivity {

    /**
     * Set to true once a screen has been started or back was pressed. A path that returns early
     * because the target screen already exists leaves it false, so another path may still run.
     */
    public boolean navigated = false;
    private WorkManager workManager;
    /**
     * Stays null when no FirebaseApp is set up, in which case fetchRemoteConfig does nothing.
     */
    FirebaseRemoteConfig remoteConfig;
    String splashAdId;

    private void fetchRemoteConfig() {

        if (remoteConfig != null) {
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(AppSplashActivity.this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            Log.d("ASD", "Config params updated----");
                            // These static fields are read by other screens, for example
                            // previewBannerId and playerBackInterId in the media viewer.
                            AppConstants.homeBannerId = remoteConfig.getString("home_banner");
                            AppConstants.previewBannerId = remoteConfig.getString("preview_banner");
                            AppConstants.playerBackInterId = remoteConfig.getString("player_back_inter");
                            AppConstants.langNativeId = remoteConfig.getString("lang_native");
                            AppConstants.splashInterId = remoteConfig.getString("splash_inter");
                            AppConstants.exitBannerId = remoteConfig.getString("exit_banner");
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving here also stops the pending ad callbacks and the 10 s timer from opening a screen.
        navigated = true;
        super.onBackPressed();
        finish();
        // Closes every activity of this task below the splash as well, so the app exits.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_splash);
        StatusFileUtil.setWindowBackground(AppSplashActivity.this, getResources().getDrawable(R.drawable.ic_splash_bg));
        // Forces light mode for the whole app on every launch.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AppConstants.isAdDisabled = true;
        if (!FirebaseApp.getApps(this).isEmpty()) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            // The XML defaults are what getString returns for keys the fetch has not supplied.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            fetchRemoteConfig();
        }
        workManager = WorkManager.getInstance();
        // The worker needs no network and may run on low battery.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(NotificationsWorker.class, 2, TimeUnit.HOURS)
                        .addTag("copier")
                        .setConstraints(constraints)
                        .build();

        // The unique name "copier" with REPLACE means each launch swaps out any existing schedule
        // for this new two-hour one.
        workManager.enqueueUniquePeriodicWork("copier", ExistingPeriodicWorkPolicy.REPLACE, request);
        // This runs right after the fetch is started, so it sees only a value stored by an earlier
        // completed fetch in this process; otherwise it is null and the resource id is used.
        splashAdId = AppConstants.splashInterId;
        if (splashAdId == null)
            splashAdId = getString(R.string.splash_inter);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, splashAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Log.e("111", "splash onfailed");
                // A stored "language_selected_first_time" of true sends the user home; otherwise
                // the language screen opens with IS_FROM_SPLASH set. If the target's static
                // instance already exists, the method returns without navigating or finishing.
                if (!navigated) {
                    if (PreferenceHelper.getInstance(AppSplashActivity.this).getBoolean("language_selected_first_time", false)) {
                        if (HomeActivity.instance == null) {
                            startActivity(new Intent(AppSplashActivity.this, HomeActivity.class));
                            navigated = true;
                        } else {
                            return;
                        }
                        finish();
                    } else {
                        if (LanguagesActivity.instance == null) {
                            navigated = true;
                            startActivity(new Intent(AppSplashActivity.this, LanguagesActivity.class).putExtra("IS_FROM_SPLASH", true));
                        } else
                            return;
                        finish();
                    }
                }
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                Log.e("111", "splash onload");
                // A late load after the timer or back has already navigated is dropped and not
                // stored.
                if (!navigated) {
                    // The loaded ad is handed on through AppConstants.splashInterstitial; only the
                    // path that sees it loaded stores it.
                    AppConstants.splashInterstitial = interstitialAd;
                    if (PreferenceHelper.getInstance(AppSplashActivity.this).getBoolean("language_selected_first_time", false)) {
                        if (HomeActivity.instance == null) {
                            startActivity(new Intent(AppSplashActivity.this, HomeActivity.class));
                            navigated = true;
                        } else {
                            return;
                        }
                        finish();
                    } else {
                        if (LanguagesActivity.instance == null) {
                            navigated = true;
                            startActivity(new Intent(AppSplashActivity.this, LanguagesActivity.class).putExtra("IS_FROM_SPLASH", true));
                        } else
                            return;
                        finish();
                    }
                }
            }
        });

        // The fallback fires after 10000 ms in case neither ad callback has led to a screen by
        // then. The no-argument Handler posts to the current thread's looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.e("111", "splash after 10 seconds");
                if (!navigated) {
                    if (PreferenceHelper.getInstance(AppSplashActivity.this).getBoolean("language_selected_first_time", false)) {
                        if (HomeActivity.instance == null) {
                            startActivity(new Intent(AppSplashActivity.this, HomeActivity.class));
                            navigated = true;
                        } else {
                            return;
                        }
                        finish();
                    } else {
                        if (LanguagesActivity.instance == null) {
                            navigated = true;
                            startActivity(new Intent(AppSplashActivity.this, LanguagesActivity.class).putExtra("IS_FROM_SPLASH", true));
                        } else {
                            return;
                        }
                        finish();
                    }
                }
            }
        }, 10000);

    }
}
