/*
 * Hosts the main screen: a ViewPager whose pages 0 to 2 are kept in step with a bottom navigation
 * bar, a home banner ad, and a bottom-sheet exit prompt that carries a second banner. onCreate
 * publishes the activity through the static instance, shows any interstitial left from the splash,
 * links the pager and the navigation to each other, and prepares the save folder from preferences.
 * Banner loading waits for the first layout of the ad container, and the exit banner it creates is
 * later moved into the exit sheet by onBackPressed. On the first onStart of each instance, a
 * flexible in-app update check and a cache wipe each run when their own stored timestamp is more
 * than three days old, and onDestroy releases the update listener registered there.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.install.InstallState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import app.pager.StatusPagerAdapter;

import base.BaseActivity;

import app.welvadex.WelvaDexFragment;
import app.welvadex.HomeStatusListFragment;
import app.welvadex.OldStatusListFragment;
import app.welvadex.SettingsFragment;
import app.welvadex.StatusTabFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends BaseActivity {
    
    /**
     * Static handle to the live home screen, set in onCreate and cleared on exit or destroy; the
     * update listener, preference lookups and pager adapter use it as their Context, so they
     * assume onCreate has already run.
     */
    public static HomeActivity instance = null;

    private BottomNavigationView bottomNavigation;
    private ViewPager viewPager;
    /**
     * Menu item last checked by the page-change listener; null until the first page change, when
     * item 0 is taken as the one to uncheck.
     */
    private MenuItem selectedMenuItem;
    InstallStateUpdatedListener installStateListener;
    private AppUpdateManager appUpdateManager;
    LinearLayout adContainer;
    boolean isBannerLoaded = false;
    /**
     * Exit sheet built lazily on the first back press from the home tab and reused afterwards.
     */
    BottomSheetDialog exitSheet;
    private AdView exitBanner;
    private FirebaseAnalytics analytics;

    public HomeActivity() {
        // Built in the constructor so the field exists before checkAppUpdate registers it; it only
        // reacts once an update has finished downloading.
        this.installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(final InstallState installState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    // Non-cancellable prompt: the positive button installs the downloaded update,
                    // and the negative button only dismisses the dialog.
                    FancyAlertDialog.Builder.with(HomeActivity.instance).setTitle(HomeActivity.instance.getString(R.string.updownload_success)).setMessage(HomeActivity.instance.getString(R.string.update_feature)).setBackgroundColor(Color.parseColor("#097953")).setNegativeBtnText(HomeActivity.instance.getString(R.string.cancel)).setPositiveBtnBackground(Color.parseColor("#097953")).setPositiveBtnText(HomeActivity.instance.getString(R.string.update)).setNegativeBtnBackground(Color.parseColor("#FFA9A7A8")).setAnimation(Animation.POP).isCancellable(false).OnPositiveClicked(dialog -> completeUpdate(dialog)).OnNegativeClicked(dialog -> ignoreDialog(dialog)).build().show();
                }
            }
            
            private void completeUpdate(final Dialog dialog) {
                // For a flexible update, completeUpdate installs the downloaded package and
                // restarts the app.
                appUpdateManager.completeUpdate();
            }
            
            private static void ignoreDialog(final Dialog dialog) {
            }
        };
    }

    private void checkAppUpdate() {
        // The manager is kept in the field so the listener's completeUpdate and onDestroy's
        // unregister use this same instance.
        final Task<AppUpdateInfo> appUpdateInfoTask = (this.appUpdateManager = AppUpdateManagerFactory.create(HomeActivity.instance)).getAppUpdateInfo();
        // Registered before the info task resolves, so the download started by the flow below
        // reports to it.
        this.appUpdateManager.registerListener(this.installStateListener);
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo appUpdateInfo) {
                // Starts the flow only when an update exists and the flexible type is allowed;
                // otherwise nothing happens, and the caller has still recorded the check time, so
                // the next attempt waits another three days.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        // 437 is the request code returned to onActivityResult for this flow.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, HomeActivity.instance, 437);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Clears the cache when more than three days have passed since the last clearing
    private void clearCacheIfDue() {
        final Calendar now = Calendar.getInstance();
        final long lastCleared = PreferenceHelper.getInstance(HomeActivity.instance).getLong("TODAY_DATE");
        // DAYS.convert truncates, so a wipe needs at least four whole days: 3 days 23 hours
        // converts to 3, which is not over 3.
        if ((int)TimeUnit.DAYS.convert(now.getTimeInMillis() - lastCleared, TimeUnit.MILLISECONDS) > 3) {
            this.clearCache(HomeActivity.instance);
            // The timestamp is saved only after a wipe, so elapsed days keep counting until one
            // happens.
            PreferenceHelper.getInstance(HomeActivity.instance).putLong("TODAY_DATE", now.getTimeInMillis());
        }
    }

    // Checks for an app update when more than three days have passed since the last check
    private void checkUpdateIfDue() {
        final Calendar now = Calendar.getInstance();
        // updateDateKey differs from the cache key, so the update check and the cache wipe keep
        // separate three-day timers.
        final long lastChecked = PreferenceHelper.getInstance(HomeActivity.instance).getLong(this.updateDateKey);
        if ((int)TimeUnit.DAYS.convert(now.getTimeInMillis() - lastChecked, TimeUnit.MILLISECONDS) > 3) {
            this.checkAppUpdate();
            // Saved as soon as the check starts, whether or not the async lookup later succeeds or
            // finds an update.
            PreferenceHelper.getInstance(HomeActivity.instance).putLong(this.updateDateKey, now.getTimeInMillis());
        }
    }

    private AdSize getAdSize() {
        final Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // Width is converted from pixels to dp for the adaptive banner, e.g. 1080 px at density
        // 2.75 gives 392 dp, with the fraction dropped.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int)(displayMetrics.widthPixels / displayMetrics.density));
    }

    /**
     * Runs one second after onCreate and hides the loading indicators of the language and settings
     * screens, skipping any that were never created.
     */
    private static void hideLoadingBars() {
        if (LanguagesActivity.loadingBar != null) {
            LanguagesActivity.loadingBar.setVisibility(View.GONE);
        }
        if (SettingsFragment.loadingBar != null) {
            SettingsFragment.loadingBar.setVisibility(View.GONE);
        }
    }

    private void loadBanner(final AdView adView) {
        final AdRequest adRequest = new AdRequest.Builder().build();
        // The size is set before loadAd, because the ads SDK needs a size when a load starts.
        adView.setAdSize(this.getAdSize());
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Hides the whole container on failure so no empty strip stays on screen, undoing
                // the VISIBLE set just before the load.
                adContainer.setVisibility(View.GONE);
            }
            
            @Override
            public void onAdClicked() {
            }
            
            @Override
            public void onAdClosed() {
            }
            
            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    private void loadExitBanner() {
        // Replaces the placeholder AdView made in onCreate; onBackPressed later moves whatever
        // view exitBanner holds into the exit sheet.
        this.exitBanner = new AdView(this);
        // The ad unit id comes from AppConstants.exitBannerId when set, otherwise from the
        // exit_banner string resource.
        String adUnitId = AppConstants.exitBannerId;
        if (adUnitId == null) {
            adUnitId = this.getString(R.string.exit_banner);
        }
        this.exitBanner.setAdUnitId(adUnitId);
        this.getAdSize();
        // The exit banner uses the fixed medium-rectangle size (300x250 dp) instead of the
        // adaptive width.
        this.exitBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
        final AdRequest adRequest = new AdRequest.Builder().build();
        this.exitBanner.removeAllViews();
        this.exitBanner.loadAd(adRequest);
    }

    /**
     * Wipes the app's cache directory, including the directory itself; any exception from the walk
     * is swallowed, so it cannot break startup.
     */
    public void clearCache(final Context context) {
        try {
            this.deleteRecursive(context.getCacheDir());
        } catch (Exception ex) {}
    }

    /**
     * Depth-first: children are deleted before their directory, since a non-empty directory cannot
     * be removed. The walk stops at the first child that fails and returns false, leaving the rest
     * in place; null, or a path that is neither a file nor a directory, also gives false.
     */
    public boolean deleteRecursive(final File file) {
        if (file != null && file.isDirectory()) {
            final String[] list = file.list();
            for (int i = 0; i < list.length; ++i) {
                if (!this.deleteRecursive(new File(file, list[i]))) {
                    return false;
                }
            }
            return file.delete();
        }
        return file != null && file.isFile() && file.delete();
    }

    public void createStatusFolder() {
        // mkdir creates only the last segment, so the folder appears only when its parent media
        // directory already exists.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
        if (!file.isDirectory()) {
            file.mkdir();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab first returns to the home tab and page 0 instead of leaving.
        if (this.bottomNavigation.getSelectedItemId() != R.id.mActionHome) {
            this.bottomNavigation.setSelectedItemId(R.id.mActionHome);
            this.viewPager.setCurrentItem(0);
        } else if (this.exitBanner != null) {
            if (this.exitSheet == null) {
                this.exitSheet = new BottomSheetDialog(this);
                final View sheetView = this.getLayoutInflater().inflate(R.layout.dialog_exit_bottom_sheet, (ViewGroup)null);
                this.exitSheet.setContentView(sheetView);
                final LinearLayout adPlaceholder = sheetView.findViewById(R.id.li_adplaceholder);
                // A view can have only one parent, so the banner is detached from any earlier
                // container before it is added here.
                if (this.exitBanner.getParent() != null) {
                    ((ViewGroup)this.exitBanner.getParent()).removeView(this.exitBanner);
                }
                adPlaceholder.addView(this.exitBanner);
                sheetView.findViewById(R.id.mTvYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // instance is cleared before finishing so static users stop reaching a
                        // closing activity; finishAffinity also closes the activities below this
                        // one in the task.
                        HomeActivity.instance = null;
                        HomeActivity.this.finish();
                        HomeActivity.this.finishAffinity();
                        HomeActivity.super.onBackPressed();
                    }
                });
                sheetView.findViewById(R.id.mTvNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        HomeActivity.this.exitSheet.dismiss();
                    }
                });
                // Skips showing a dialog on a finishing activity.
                if (this.isFinishing()) {
                    return;
                }
            } else {
                if (this.isFinishing()) {
                    return;
                }
            }
            // Any exception from show is caught and the sheet is dismissed, so a failed show does
            // not crash the back press.
            try {
                this.exitSheet.show();
            } catch (Exception ex) {
                this.exitSheet.dismiss();
            }
        } else {
            HomeActivity.instance = null;
            this.finish();
            this.finishAffinity();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_home);
        // Set right after setContentView because the analytics, preference, adapter and folder
        // code below all take instance as their Context.
        HomeActivity.instance = this;
        MyStatusApp.currentActivity = this;
        analytics = FirebaseAnalytics.getInstance(instance);
        Bundle params = new Bundle();
        params.putString("PageView", "Home Screen");
        analytics.logEvent("Details", params);
        // Shows the interstitial loaded during the splash, if any. isAdDisabled is true while the
        // interstitial is on screen and returns to false once it closes or fails, unless
        // StatusTabFragment.enabled is set.
        if (AppConstants.splashInterstitial != null) {
            AppConstants.splashInterstitial.show(HomeActivity.this);
            AppConstants.splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                    Log.d("ContentValues", "Ad dismissed fullscreen content.");
                    // Nulling splashInterstitial on dismissal or failure means a later onCreate does
                    // not attach callbacks to it again.
                    AppConstants.splashInterstitial = null;
                    if (!StatusTabFragment.enabled) {
                        AppConstants.isAdDisabled = false;
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("ContentValues", "Ad failed to show fullscreen content.");
                    AppConstants.splashInterstitial = null;
                    if (!StatusTabFragment.enabled) {
                        AppConstants.isAdDisabled = false;
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("ContentValues", "Ad showed fullscreen content.");
                    AppConstants.isAdDisabled = true;
                }
            });
        } else {
            if (!StatusTabFragment.enabled) {
                AppConstants.isAdDisabled = false;
            }
        }
        new Handler().postDelayed(HomeActivity::hideLoadingBars, 1000);

        // Placeholder so onBackPressed offers the exit sheet even before loadExitBanner runs.
        exitBanner = new AdView(HomeActivity.this);

        this.adContainer = (LinearLayout)this.findViewById(R.id.adView);
        final AdView banner = new AdView(HomeActivity.this);
        // The home banner id falls back to the string resource and is cached in AppConstants.
        if (AppConstants.homeBannerId == null) {
            AppConstants.homeBannerId = this.getString(R.string.home_banner);
        }
        banner.setAdUnitId(AppConstants.homeBannerId);
        this.adContainer.addView(banner);
        // Banners are loaded once, after the first layout pass
        this.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered and fires on every later layout, so this flag
                // alone keeps the banners from being requested again.
                if (!isBannerLoaded) {
                    isBannerLoaded = true;
                    adContainer.setVisibility(View.VISIBLE);
                    loadBanner(banner);
                    loadExitBanner();
                }
            }
        });
        this.viewPager = (ViewPager)this.findViewById(R.id.mViewPager);
        // Keeps up to four pages on each side of the current one alive, so pages reached from the
        // bottom bar are not destroyed when switching tabs.
        this.viewPager.setOffscreenPageLimit(4);
        final StatusPagerAdapter adapter = new StatusPagerAdapter(this.getSupportFragmentManager(), HomeActivity.instance);
        this.viewPager.setAdapter(adapter);
        (this.bottomNavigation = (BottomNavigationView)this.findViewById(R.id.mBottomNavigationView)).setItemIconTintList(null);
        this.bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                // Menu ids map to pages: home is 0, download is 1 and settings is 2. Other ids
                // change nothing but are still reported as selected.
                switch (menuItem.getItemId()) {
                    case R.id.mActionDownload: {
                        HomeActivity.this.viewPager.setCurrentItem(1);
                        break;
                    }
                    case R.id.mActionSetting: {
                        HomeActivity.this.viewPager.setCurrentItem(2);
                        break;
                    }
                    case R.id.mActionHome: {
                        HomeActivity.this.viewPager.setCurrentItem(0);
                        break;
                    }
                }
                return true;
            }
        });
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
            }
            
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(final int position) {
                // Ends any open contextual selection in the list fragments so it does not carry
                // over to another page.
                if (HomeStatusListFragment.actionMode != null) {
                    HomeStatusListFragment.actionMode.finish();
                }
                if (WelvaDexFragment.actionMode != null) {
                    WelvaDexFragment.actionMode.finish();
                }
                if (OldStatusListFragment.selectionActionMode != null) {
                    OldStatusListFragment.selectionActionMode.finish();
                }
                MenuItem selectedMenuItem;
                // Item 0 is assumed checked before the first page change, matching the pager's
                // start page.
                if (HomeActivity.this.selectedMenuItem != null) {
                    selectedMenuItem = HomeActivity.this.selectedMenuItem;
                } else {
                    selectedMenuItem = HomeActivity.this.bottomNavigation.getMenu().getItem(0);
                }
                selectedMenuItem.setChecked(false);
                // getItem(position) requires the menu to have at least as many items as the pager
                // has pages.
                HomeActivity.this.bottomNavigation.getMenu().getItem(position).setChecked(true);
                HomeActivity.this.selectedMenuItem = HomeActivity.this.bottomNavigation.getMenu().getItem(position);
                // Downloading is enabled only on the home page, position 0.
                if (position == 0) {
                    AppConstants.isDownloadEnabled = true;
                } else {
                    AppConstants.isDownloadEnabled = false;
                }
            }
        });
        // The save folder comes from the stored storage_chooser_path, or defaults to
        // Pictures/<fold_name> in shared storage; mkdirs creates any missing parents, and its
        // result is ignored.
        AppConstants.saveFolderPath = PreferenceHelper.getInstance(HomeActivity.instance).getString("storage_chooser_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + HomeActivity.instance.getResources().getString(R.string.fold_name));
        final File file = new File(AppConstants.saveFolderPath);
        file.mkdirs();
        this.createStatusFolder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed Home must not keep the splash from opening a new one.
        if (instance == this) {
            instance = null;
        }
        try {
            if (this.appUpdateManager != null) {
                // Unregisters the install listener so the manager no longer calls into this
                // destroyed activity.
                this.appUpdateManager.unregisterListener(this.installStateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private final String todayDateKey = "TODAY_DATE";
    private String updateDateKey = "TODAY_DATE_UP";
    /**
     * Per-instance flag, so the update check and cache wipe run on the first onStart only, not
     * each time the screen returns from the background.
     */
    private boolean isFirstStart = true;
    @Override
    protected void onStart() {
        super.onStart();
        if (this.isFirstStart) {
            this.checkUpdateIfDue();
            this.clearCacheIfDue();
            this.isFirstStart = false;
        }
    }
}
