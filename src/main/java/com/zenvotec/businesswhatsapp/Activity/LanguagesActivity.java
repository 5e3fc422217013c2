/*
 * Runs the language picker screen. It builds a one-column list from three parallel string arrays
 * and a flag table, and restores the saved index into the static LanguageAdapter.selectedPosition.
 * On Done it stores the chosen code and index in preferences, opens HomeActivity and clears the
 * task. While the screen is open it shows any pending splash interstitial and loads one native ad
 * into a placeholder; the screen height in dp decides which ad layout and retry path are used.
 * AppConstants.isAdDisabled is set true on entry and set back to false on Done, on back press and
 * on destroy.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Locale;

import app.pager.LanguageAdapter;

import model.LanguageItem;

public class LanguagesActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared to null on Done and on back press; onDestroy leaves it as it is.
     */
    public static LanguagesActivity instance;
    private RecyclerView languagesList;
    public static ProgressBar loadingBar;
    private ArrayList<LanguageItem> languageItems;
    private LanguageAdapter languageAdapter;
    private Resources resources;
    /**
     * Alpha 0.2 marks that nothing is chosen yet and alpha 1 marks a choice. The button stays
     * clickable either way, so onDoneClicked repeats the check itself.
     */
    public ImageView doneButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the native ad loaded in the short-screen branch of loadAds, which checks it before
     * starting a load.
     */
    NativeAd exitNativeAd;
    FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);
        instance = this;
        resources = getResources();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(instance);
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "Languages Screen");
        mFirebaseAnalytics.logEvent("Details", bundle);
        // Stays true while this screen is open, until Done, back press or onDestroy sets it back
        // to false.
        AppConstants.isAdDisabled = true;

        // The listener is attached right after show(). Both the dismiss and the failure callbacks
        // set the static field to null, so the same interstitial is not shown again on a later
        // visit.
        if (AppConstants.splashInterstitial != null) {
            AppConstants.splashInterstitial.show(this);
            AppConstants.splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d("ContentValues", "Ad dismissed fullscreen content.");
                    AppConstants.splashInterstitial = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.e("ContentValues", "Ad failed to show fullscreen content.");
                    AppConstants.splashInterstitial = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("ContentValues", "Ad showed fullscreen content.");
                    AppConstants.isAdDisabled = true;

                }
            });
        }

        // Must be found before loadAds, because every ad callback adds its view to this container.
        adContainer = findViewById(R.id.fl_adplaceholder);

        loadAds();

        loadingBar = findViewById(R.id.mPbLoading);
        languagesList = findViewById(R.id.mRvLanguages);
        doneButton = findViewById(R.id.mImgDone);

        //onClick listener for done button
        doneButton.setOnClickListener(view -> {
            onDoneClicked(view);
        });

        // Runs after the views above are found, because it sets the alpha of doneButton and the
        // adapter of languagesList.
        setupLanguageList();
    }


    //method to setup language recycler view and its contents and default availability
    private void setupLanguageList() {
        //initial done button alpha
        doneButton.setAlpha(0.2f);

        // A grid with a span count of 1 lays rows out as a plain vertical list.
        languagesList.setLayoutManager(new GridLayoutManager(instance, 1, RecyclerView.VERTICAL, false));
        // Turning off motion-event splitting stops two fingers from touching two rows at the same
        // moment.
        languagesList.setMotionEventSplittingEnabled(false);
        languagesList.setItemAnimator(new DefaultItemAnimator());

        //arraylist object to store language data
        languageItems = new ArrayList<>();

        //flag array pictures for languages
        int[] flags = {R.drawable.ic_flag_uk, R.drawable.ic_flag_arabic, R.drawable.ic_flag_turkey
                , R.drawable.ic_flag_spanish, R.drawable.ic_flag_portugues, R.drawable.ic_flag_german
                , R.drawable.ic_flag_india, R.drawable.ic_flag_indonesia, R.drawable.ic_flag_india
                , R.drawable.ic_flag_france, R.drawable.ic_flag_india, R.drawable.ic_flag_russia
                , R.drawable.ic_flag_india, R.drawable.ic_flag_azerbaijan, R.drawable.ic_flag_india
                , R.drawable.ic_flag_centralafrican, R.drawable.ic_flag_india, R.drawable.ic_flag_india, R.drawable.ic_flag_india};

        //loop to populate the flag, language, language code and language text to the array
        for (int i = 0; i < resources.getStringArray(R.array.lang_array).length; i++) {
            // Index i reads the same slot from lang_array, lang_code_array,
            // array_app_languages_in_text and flags. The loop bound comes only from lang_array, so
            // the other arrays, and flags with its 19 entries, must be at least that long or an
            // ArrayIndexOutOfBoundsException is thrown.
            LanguageItem langItem = new LanguageItem();
            langItem.setLanguageName(resources.getStringArray(R.array.lang_array)[i]);
            langItem.setLanguageCode(resources.getStringArray(R.array.lang_code_array)[i]);
            langItem.setFlag(flags[i]);
            langItem.setLanguageText(resources.getStringArray(R.array.array_app_languages_in_text)[i]);
            languageItems.add(langItem);
        }

        // The click listener only brightens Done; the chosen row is read later from the static
        // LanguageAdapter.selectedPosition.
        languageAdapter = new LanguageAdapter(instance, languageItems, new app.listener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                doneButton.setAlpha(1f);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        },R.layout.item_language);

        languagesList.setAdapter(languageAdapter);

        //getting the selected index to maintain the selected language
        LanguageAdapter.selectedPosition = PreferenceHelper.getInstance(instance).getInt("selected_language_index", 0);
        // Redraws the rows after the saved index is restored. The saved index defaults to 0, so
        // the first entry is preselected on a first visit.
        languageAdapter.notifyDataSetChanged();
        //handler to scroll to the selected view
        Handler handler = new Handler();
        // The scroll is posted 500 ms later so the list has laid out its rows before
        // scrollToPosition runs.
        handler.postDelayed(() -> scrollToSelected(), 500);

        // With the default index of 0, this makes Done fully opaque at once on a first visit.
        if (LanguageAdapter.selectedPosition != -1) {
            doneButton.setAlpha(1f);
        }
    }

    private void scrollToSelected() {
        languagesList.scrollToPosition(LanguageAdapter.selectedPosition);
    }

    /**
     * Used by the primary loader in the tall-screen branch of loadAds. It replaces any ad view
     * already in the container.
     */
    private void showUnifiedAd(NativeAd nativeAd) {
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
        populateAdView(nativeAd, adView);
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    //method to handle on done click
    private void onDoneClicked(View v) {
        StatusFileUtil.playBounceAnimation(instance, v);
        StatusFileUtil.disableClickTemporarily(v);
        // Both conditions are needed: the index must be set and the list must be non-empty before
        // get(selectedPosition) is called below.
        if (languageItems.size() > 0 && LanguageAdapter.selectedPosition != -1) {
            loadingBar.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("Click", "Languages Screen Done Btn");
            mFirebaseAnalytics.logEvent("Button", bundle);

            //setting the language locale to the application
            StatusFileUtil.wrapWithLocale(instance, languageItems.get(LanguageAdapter.selectedPosition).getLanguageCode());

            //putting the required values to the preference helper
            PreferenceHelper.getInstance(instance).putString("selected_language", languageItems.get(LanguageAdapter.selectedPosition).getLanguageCode());
            // The saved index is what setupLanguageList restores on the next visit; the saved code
            // is the same value passed to wrapWithLocale above.
            PreferenceHelper.getInstance(instance).putBoolean("language_selected_first_time", true);
            PreferenceHelper.getInstance(instance).putInt("selected_language_index", LanguageAdapter.selectedPosition);

            //resetting the selected position
            LanguageAdapter.selectedPosition = -1;
            // finishAffinity closes this activity and the ones below it in the same task, so Back
            // from HomeActivity does not return here.
            startActivity(new Intent(instance, HomeActivity.class));
            finishAffinity();
            instance = null;
            AppConstants.isAdDisabled = false;

        } else {
            Toast.makeText(instance, instance.getResources().getString(R.string.select_language_error), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The ad unit comes from AppConstants.langNativeId, or from R.string.lang_native when that is
     * null. The dp height picks the branch. For example, 2340 px at density 2.75 gives about 850.9
     * dp, which is above 653, so the ad_unified layout is used. 1280 px at density 2.0 gives 640
     * dp, which takes the ad_unified_exit branch.
     */
    private void loadAds() {
        // When AppConstants.langNativeId is set, it is passed to the ad loader in place of
        // R.string.lang_native.
        String adUnitId = AppConstants.langNativeId;
        if (adUnitId == null){
            adUnitId = getString(R.string.lang_native);
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        Log.e("toastMsg", String.valueOf(dpHeight));

        // The navigation bar height is only logged and plays no part in choosing a branch.
        int resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int height = this.getResources().getDimensionPixelSize(resourceId);
            Log.e("toastMsg", String.valueOf(height/displayMetrics.density));
        }

        // Copied into a final local because the anonymous listeners can capture only effectively
        // final variables, and adUnitId may be reassigned above.
        final String finalAdUnitId = adUnitId;

        if (dpHeight> 653){
            AdLoader adLoader = new AdLoader.Builder(this,adUnitId)
                    .forNativeAd(nativeAd -> showUnifiedAd(nativeAd))
                    .withAdListener(new AdListener() {
                        // Does the same steps as showUnifiedAd; it is used by the single retry
                        // loader built on failure.
                        private void showAd(NativeAd nativeAd) {
                            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                            populateAdView(nativeAd, adView);
                            adContainer.removeAllViews();
                            adContainer.addView(adView);
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d("ASD", "error----"+loadAdError.getMessage());

                            // The retry has no listener, so a second failure ends the attempts and
                            // the container stays empty.
                            AdLoader adLoader = new AdLoader.Builder(LanguagesActivity.this,finalAdUnitId)
                                    .forNativeAd(nativeAd -> showAd(nativeAd))
                                    .build();
                            adLoader.loadAd(new AdRequest.Builder().build());
                        }
                    }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }else {
            // This branch uses the ad_unified_exit layout and keeps the loaded ad in exitNativeAd.
            AdLoader adLoader = new AdLoader.Builder(this, adUnitId)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // The retry loader's listener only calls super, so at most one retry
                            // happens after the first failure.
                            AdLoader retryAdLoader = new AdLoader.Builder(LanguagesActivity.this, finalAdUnitId)
                                    .withAdListener(new AdListener() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            super.onAdFailedToLoad(loadAdError);
                                        }
                                    })
                                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                        @Override
                                        public void onNativeAdLoaded(NativeAd nativeAd) {
                                            exitNativeAd = nativeAd;
                                            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_exit, null);
                                            populateAdView(exitNativeAd, adView);
                                            adContainer.removeAllViews();
                                            adContainer.addView(adView);
                                        }
                                    })
                                    .build();

                            // The retry is skipped if an ad was already stored in exitNativeAd.
                            if (exitNativeAd == null) {
                                retryAdLoader.loadAd(new AdRequest.Builder().build());
                            }
                        }
                    }).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            exitNativeAd = nativeAd;
                            NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_exit, null);
                            populateAdView(exitNativeAd, adView);
                            adContainer.removeAllViews();
                            adContainer.addView(adView);
                        }
                    }).build();
            // loadAd returns before any ad arrives, so the check below can show an ad only if
            // exitNativeAd already held one when loadAds was called.
            if (exitNativeAd == null) {
                adLoader.loadAd(new AdRequest.Builder().build());
            }

            if (exitNativeAd != null) {

                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_exit, null);
                populateAdView(exitNativeAd, adView);
                adContainer.removeAllViews();
                adContainer.addView(adView);
            }
        }
    }

    /**
     * Each asset view is looked up by ID in the inflated layout. Headline and media are filled
     * unconditionally, so both layouts must contain those IDs. A missing body or call to action is
     * hidden with INVISIBLE, which keeps its space, while a missing icon uses GONE. setNativeAd
     * runs last, after all asset views are bound.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        // Takes the first locale of the incoming configuration, makes it the JVM default and
        // rebuilds the context with it, so this screen's resources follow that locale.
        Configuration configuration = newBase.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared selection so a later visit starts again from the saved preference.
        LanguageAdapter.selectedPosition = -1;
        instance = null;
        finish();
        // getBooleanExtra defaults to true, so finishAffinity also runs when the extra is missing;
        // only an explicit false keeps the activities below this one.
        if (getIntent() != null && getIntent().getBooleanExtra("IS_FROM_SPLASH", true)) {
            finishAffinity();
        }

        AppConstants.isAdDisabled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the flag even when the screen closes by some other route than Done or back.
        AppConstants.isAdDisabled = false;
    }
}
