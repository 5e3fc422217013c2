/*
 * Shows a swipeable pager of the media files passed in the intent, with a scrolling title that
 * shows the current file's name or path, a bottom adaptive banner and an interstitial shown on
 * leaving. Both ads start loading once, on the first layout pass of the ad container, and read
 * their unit ids from AppConstants with string resources as the fallback. The toolbar up button,
 * the back image and the system back key all go through onBackPressed. That method shows a loaded
 * interstitial and finishes when the ad is dismissed or fails to show, or finishes at once when no
 * ad is ready. When the screen is destroyed, every Jzvd video player is released.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jzvd.Jzvd;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;
import com.zenvotec.businesswhatsapp.util.ViewPagerFixed;

import adapter.MediaPagerAdapter;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

import app.welvadex.MediaViewFragment;

public class ActivityShowMedia extends BaseActivity {

    /**
     * Read from the "IS_OLDER" extra and passed unchanged to MediaPagerAdapter.
     */
    private boolean isOlder = false;
    private TextView titleView;
    /**
     * Set from the "POSITION" extra. The page the pager ends on is chosen later from filePath's
     * index in the list.
     */
    private int currentPosition;
    private String filePath = "";
    private FirebaseAnalytics analytics;
    private ViewPagerFixed viewPager;
    private PagerAdapter pagerAdapter;
    private ImageView backButton;
    LinearLayout adContainer;
    private ArrayList<String> filePaths;
    /**
     * Non-null only between a successful load and the ad's dismissal or a failed load;
     * onBackPressed shows the ad only while this is set.
     */
    private InterstitialAd interstitialAd;
    /**
     * The layout listener is never removed and runs on every layout pass, so this flag keeps the
     * banner and interstitial from loading more than once.
     */
    boolean adInitialized = false;

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the ad API, for example 1080 px at density 3.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the anchored adaptive banner size for that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBanner(AdView banner) {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        // The size must be set before loadAd, because the ad view needs it to request a banner.
        banner.setAdSize(getAdSize());
        // Start loading the ad in the background.
        banner.loadAd(adRequest);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Hiding the whole container on failure leaves no empty strip where the banner
                // would sit.
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    private void loadInterstitial() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        // playerBackInterId is filled from remote config by the splash screen; when it is null,
        // the bundled resource id is used.
        String adId ;
        if (AppConstants.playerBackInterId != null){
            adId = AppConstants.playerBackInterId;
        }
        else {
            adId = getString(R.string.player_back_inter);
        }
        InterstitialAd.load(this, adId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("ASD", "onAdLoaded");
                        // This callback only clears the field after a dismissal. onBackPressed
                        // replaces it with one that finishes the activity.
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Clear the reference so the ad is not shown a second time.
                                        Log.d("ASD", "Ad dismissed fullscreen content.");
                                        interstitialAd = null;
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("ASD", loadAdError.toString());
                        interstitialAd = null;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With no loaded ad, back finishes at once, so leaving never waits on a slow or failed
        // load.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // This replaces the callback set in loadInterstitial. Finishing on both dismissal and
            // show failure means back always closes the screen once an ad was ready.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    finish();
                }
            });
        } else {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_media);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.stories);
        }
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "ShowMixMedia Screen");
        analytics.logEvent("Details", bundle);
        adContainer = findViewById(R.id.adView);
        AdView banner = new AdView(this);
        // Storing the fallback back into AppConstants lets later screens read a non-null id
        // without repeating this check.
        if (AppConstants.previewBannerId== null) {
            AppConstants.previewBannerId = getString(R.string.preview_banner);
        }
        banner.setAdUnitId(AppConstants.previewBannerId);
        adContainer.addView(banner);

        // Ad loading is put off until the container has been laid out, and the container is made
        // visible only then.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!adInitialized) {
                    adInitialized = true;
                    adContainer.setVisibility(View.VISIBLE);
                    loadBanner(banner);
                    loadInterstitial();
                }
            }
        });
        titleView = findViewById(R.id.mTvTitle);
        viewPager = findViewById(R.id.mViewPagerFixed);
        backButton = findViewById(R.id.mImgBack);
        titleView.setSelected(true);

        //receive data from intent
        currentPosition = getIntent().getIntExtra("POSITION", 0);
        // "path" names the file that was opened. Its index in FILES_LIST picks the starting page
        // and is also passed to the adapter.
        filePath = getIntent().getStringExtra("path");
        isOlder = getIntent().getBooleanExtra("IS_OLDER", false);
        // If the "FILES_LIST" extra is absent, this is null and the adapter construction below
        // throws.
        filePaths = getIntent().getStringArrayListExtra("FILES_LIST");
        // indexOf returns -1 when filePath is null or not in the list.
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), this, filePaths, filePaths.indexOf(filePath), isOlder);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.playBounceAnimation(ActivityShowMedia.this, view);
                onBackPressed();
            }
        });
        if (savedInstanceState != null) {
            // The value restored under "SELECTED_PAGE" is stored after the pager already has its
            // page, so it does not move the pager here.
            currentPosition = savedInstanceState.getInt("SELECTED_PAGE");
        }
        // This call comes after the POSITION-based one, so the opened file's index decides the
        // page that is shown.
        viewPager.setCurrentItem(filePaths.indexOf(filePath));
        try {
            // On scoped storage the entries are URI paths and the title shows the whole path;
            // otherwise only the file name is shown. Any exception leaves the title as it was.
            if (filePaths.size() > 0 && !FileChecks.isScopedStorage()) {
                // The title follows the pager's current item, so it matches whichever page the
                // calls above left selected.
                File myFile = new File(filePaths.get(viewPager.getCurrentItem()));
                titleView.setText(myFile.getName().trim());
            } else if (filePaths.size() > 0) {
                Uri uri = Uri.fromFile(new File(filePaths.get(viewPager.getCurrentItem())));
                String path = uri.getPath();
                titleView.setText(path.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // For a page that already exists, instantiateItem returns the adapter's existing
                // fragment for that position. The cast assumes every page is a MediaViewFragment.
                MediaViewFragment mediaFragment = (MediaViewFragment) pagerAdapter.instantiateItem(viewPager, position);
                if (mediaFragment != null) {
                    // Tells the newly selected fragment that it is now visible.
                    mediaFragment.onVisibilityChanged(true);
                }
                try {
                    // If mediaFragment is null, reading mediaPath throws; the catch below then
                    // leaves the old title in place.
                    if (filePaths.size() > 0 && !FileChecks.isScopedStorage()) {
                        File myFile = new File(mediaFragment.mediaPath);
                        titleView.setText(myFile.getName().trim());
                    } else if (filePaths.size() > 0) {
                        Uri uri = Uri.fromFile(new File(mediaFragment.mediaPath));
                        String path = uri.getPath();
                        titleView.setText(path.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and frees any playing video when the screen goes away, so audio does not go on
        // after it closes.
        Jzvd.releaseAllVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow takes the same path as the back key, so it can also trigger the
        // interstitial.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
