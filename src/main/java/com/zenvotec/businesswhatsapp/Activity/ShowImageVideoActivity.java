/*
 * Shows one status image or video passed in the FILE_PATH intent extra, lets the user share or
 * delete it, and shows a banner ad plus a back-press interstitial. onCreate reads the path and
 * shows it either in a PhotoView through Glide or in a Jzvd player, chosen by file extension, then
 * wires the three buttons. The share and delete handlers read the shared filePath field and use
 * hostActivity as their Context. On Android 11 and above, deletion goes through a MediaStore
 * delete request whose result returns to onActivityResult; below that, a confirm dialog calls
 * File.delete directly. Ads load once after the banner container is first laid out, and
 * onBackPressed shows the interstitial, if one has loaded, before finishing.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseActivity;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ShowImageVideoActivity extends BaseActivity {

    /**
     * Set to this in onCreate and used by the click handlers and dialog listeners, both as their
     * Context and as the activity to finish; it is null before onCreate runs.
     */
    private ShowImageVideoActivity hostActivity;
    private ImageView whatsAppShareButton, shareButton, deleteButton;
    private JzvdStd videoPlayer;
    private PhotoView photoView;
    /**
     * Absolute path from the FILE_PATH extra. When the extra is absent it stays null, nothing is
     * displayed, and the share actions and the dialog's delete do nothing.
     */
    private String filePath;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Holder that the AdView is added into; it is hidden again if the banner fails to load.
     */
    LinearLayout adContainer;
    /**
     * Holds an interstitial once one has loaded, and is cleared on load failure or after
     * dismissal, so onBackPressed only shows an ad that is ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set on the first layout pass of the ad container so that banner and interstitial are
     * requested once per activity instance.
     */
    boolean isAdLoaded = false;

    /**
     * Must run after initViews, since it dereferences the three button fields.
     */
    private void setClickListeners() {
        whatsAppShareButton.setOnClickListener(this::shareToWhatsApp);
        shareButton.setOnClickListener(this::shareFile);
        deleteButton.setOnClickListener(this::deleteFile);
    }

    /**
     * Converts the screen width from pixels to dp for an anchored adaptive banner; for example
     * 1080 px at density 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Looks up the player, the three buttons and the image view from the layout set in onCreate;
     * every other method that touches these fields relies on this having run.
     */
    private void initViews() {
        videoPlayer = findViewById(R.id.jzvdStd);
        whatsAppShareButton = findViewById(R.id.mImgWShare);
        shareButton = findViewById(R.id.mImgShare);
        deleteButton = findViewById(R.id.mImgDelete);
        photoView = findViewById(R.id.mPhotoView);
    }

    private void shareToWhatsApp(View view) {
        // The bounce and the temporary disable run before the null check, so a tap gives feedback
        // even when there is no file.
        StatusFileUtil.playBounceAnimation(hostActivity, view);
        StatusFileUtil.disableClickTemporarily(view);
        if (filePath != null) {
            try {
                File f = new File(filePath);
                // The authority must match a FileProvider declared for the app, and getUriForFile
                // throws IllegalArgumentException if the file lies outside that provider's
                // configured paths.
                Uri uri = FileProvider.getUriForFile(hostActivity, "com.zenvotec.businesswhatsapp.provider", f);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share Files.");

                // The extra text is AppConstants.shareMessage when it is non-empty, otherwise the
                // promo text.
                intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(AppConstants.shareMessage)) ? StatusFileUtil.getPromoText(hostActivity) : AppConstants.shareMessage);
                // The MIME type comes from FileChecks; a path that is neither video nor image
                // leaves the type unset.
                if (FileChecks.isVideoPath(filePath)) {
                    intent.setType("video/*");
                } else if (FileChecks.isImagePath(filePath)) {
                    intent.setType("image/*");
                }
                // Pinning the package sends the intent straight to that app; if it is not
                // installed, startActivity throws ActivityNotFoundException, the toast below is
                // shown and the analytics event is skipped.
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(intent);
                Bundle bundle = new Bundle();
                bundle.putString("Click", "ShowImageVideo Single Page Preview Whatsapp Share Btn");
                firebaseAnalytics.logEvent("Button", bundle);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.whatsapp_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the same send intent as shareToWhatsApp but without a package, leaving the choice of
     * receiving app to the system.
     */
    private void shareFile(View view) {
        StatusFileUtil.playBounceAnimation(hostActivity, view);
        StatusFileUtil.disableClickTemporarily(view);
        if (filePath != null) {
            File f = new File(filePath);
            Uri uri = FileProvider.getUriForFile(hostActivity, "com.zenvotec.businesswhatsapp.provider", f);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Files.");
            shareIntent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(AppConstants.shareMessage)) ? StatusFileUtil.getPromoText(hostActivity) : AppConstants.shareMessage);
            if (FileChecks.isVideoPath(filePath)) {
                shareIntent.setType("video/*");
            } else if (FileChecks.isImagePath(filePath)) {
                shareIntent.setType("image/*");
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(shareIntent);
            Bundle bundle = new Bundle();
            bundle.putString("Click", "ShowImageVideo Single Page Preview Share Btn");
            firebaseAnalytics.logEvent("Button", bundle);
        }
    }

    private void deleteFile(View view) {
        StatusFileUtil.playBounceAnimation(hostActivity, view);
        StatusFileUtil.disableClickTemporarily(view);
        // The delete click is logged before any branching, so it is counted even if the user later
        // declines.
        Bundle bundle = new Bundle();
        bundle.putString("Click", "ShowImageVideo Single Page Preview Delete Btn");
        firebaseAnalytics.logEvent("Button", bundle);
        Activity activity = hostActivity;
        // From Android 11 the MediaStore delete request lets the system ask the user to confirm
        // removal; older versions use the in-app dialog and File.delete instead.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            List<Uri> uris = new ArrayList<>();

            if (filePath != null) {
                File f = new File(filePath);
                if (f.exists()) {
                    // The file needs a MediaStore row; without one getMediaUri returns null and a
                    // retry toast is shown.
                    Uri u = getMediaUri(f.getPath(), hostActivity);
                    if (u != null) {
                        uris.add(u);
                    } else {
                        Toast.makeText(hostActivity, hostActivity.getString(R.string.retry), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            try {
                PendingIntent pi = MediaStore.createDeleteRequest(hostActivity.getContentResolver(), uris);
                // 566 is the request code that onActivityResult checks in order to finish the
                // screen once the system reports the deletion was approved.
                startIntentSenderForResult(pi.getIntentSender(), 566, null, 0,
                        0, 0, null);
            } catch (IntentSender.SendIntentException | NoSuchElementException e) {
                e.printStackTrace();
            }

        } else if (!activity.isFinishing()) {
            showDeleteDialog(hostActivity);
        }
    }

    /**
     * Sizes the view before loading the request; of the listener callbacks, only the failure
     * callback acts, by hiding the container.
     */
    private void loadBannerAd(AdView adContainerView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adContainerView.setAdSize(getAdSize());
        adContainerView.loadAd(adRequest);
        adContainerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adContainer.setVisibility(View.GONE);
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

    /**
     * Interstitial loads are asynchronous, so the field stays null until onAdLoaded runs, and a
     * back press before then finishes without an ad.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // AppConstants.playerBackInterId is used here as the interstitial ad unit id, falling back
        // to the string resource when it is null.
        String adUnitId = AppConstants.playerBackInterId;
        if (adUnitId == null) {
            adUnitId = getString(R.string.player_back_inter);
        }
        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("ASD", loadAdError.toString());
                // A failed load leaves the field null, so onBackPressed falls straight through to
                // finish().
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                Log.i("ASD", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("ASD", "Ad dismissed fullscreen content.");
                        interstitialAd = null;
                    }
                });
            }
        });
    }

    public Uri getMediaUri(String path, Context context) {
        Uri uri = null;
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String constraint = "_data" + "=?";
        Cursor c = contentResolver.query(contentUri, new String[]{"_id"}, constraint, new String[]{path}, null);
        if (c != null) {
            while (c.moveToNext()) {
                long id;
                Uri newUri;
                if (FileChecks.isImagePath(path)) {
                    // All three branches read the same _id column; only the base collection URI
                    // differs.
                    id = Long.parseLong(c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                    newUri = MediaStore.Images.Media.getContentUri("external");
                } else if (FileChecks.isAudioPath(path)) {
                    id = Long.parseLong(c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID)));
                    newUri = MediaStore.Audio.Media.getContentUri("external");
                } else {
                    id = Long.parseLong(c.getString(c.getColumnIndex(MediaStore.Video.Media._ID)));
                    newUri = MediaStore.Video.Media.getContentUri("external");
                }
                uri = ContentUris.withAppendedId(newUri, id);
            }
            c.close();
        }
        return uri;
    }

    /**
     * Builds a confirm dialog from the shared general layout, hiding its top image and relabelling
     * the title, the message and both buttons.
     */
    public void showDeleteDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        View mImgDialog = dialog.findViewById(R.id.mImgTop);
        mImgDialog.setVisibility(View.GONE);

        TextView mDialogTitle = dialog.findViewById(R.id.mDialogTitle);
        mDialogTitle.setText(context.getResources().getString(R.string.delete));

        TextView mDialogMessage = dialog.findViewById(R.id.mDialogMessage);
        mDialogMessage.setText(context.getResources().getString(R.string.are_u_sure));

        TextView mCancelBtn = dialog.findViewById(R.id.mTvCancel);
        mCancelBtn.setText(context.getResources().getString(R.string.no));

        TextView mOkBtn = dialog.findViewById(R.id.mTvOk);
        mOkBtn.setText(context.getResources().getString(R.string.yes));

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusFileUtil.playBounceAnimation(hostActivity, v);
                StatusFileUtil.disableClickTemporarily(v);
                dialog.dismiss();
                // With no path, the OK tap only dismisses the dialog.
                if (filePath != null) {
                    File f = new File(filePath);
                    // The toast and finish follow regardless of the boolean that delete returns.
                    f.delete();
                    if (!hostActivity.isFinishing()) {
                        Toast.makeText(hostActivity, getString(R.string.img_vid_deleted), Toast.LENGTH_SHORT).show();
                    }
                    hostActivity.finish();
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusFileUtil.playBounceAnimation(hostActivity, v);
                StatusFileUtil.disableClickTemporarily(v);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user declining the system prompt, leaves the preview open.
        if (requestCode == 566 && resultCode == Activity.RESULT_OK) {
            hostActivity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only an ad that has loaded and has not been dismissed is shown; otherwise the screen
        // finishes at once.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // This replaces the callback set in loadInterstitialAd, so the activity finishes after
            // the ad closes or fails to show instead of leaving the user on the preview.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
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
        setContentView(R.layout.activity_show_image_video);
        StatusFileUtil.setStatusBarColor(this, getResources().getColor(R.color.black));
        // Assigned before initViews and before the listeners are attached, since they all use
        // hostActivity.
        hostActivity = this;
        initViews();

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "ShowImageVideo Single Page Preview Screen");
        firebaseAnalytics.logEvent("Details", bundle);

        adContainer = findViewById(R.id.adView);
        AdView adView = new AdView(this);
        // The resource id is written back into AppConstants, so later screens reuse it instead of
        // reading the resource again.
        if (AppConstants.previewBannerId == null) {
            AppConstants.previewBannerId = getString(R.string.preview_banner);
        }
        // The banner unit id is taken from AppConstants.previewBannerId, which is filled from the
        // string resource when null and kept for later screens.
        adView.setAdUnitId(AppConstants.previewBannerId);
        adContainer.addView(adView);
        // The listener is never removed and runs on every layout pass, which is why the isAdLoaded
        // flag is checked inside it.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Load the ads only once, after the container has been laid out
                if (!isAdLoaded) {
                    isAdLoaded = true;
                    adContainer.setVisibility(View.VISIBLE);
                    loadBannerAd(adView);
                    loadInterstitialAd();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // add back arrow to toolbar
            actionBar.setTitle("Stories");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));
            StatusFileUtil.setTitleColor(actionBar, Color.WHITE);
            // abc_ic_ab_back_material is the AppCompat back arrow; it is tinted white to show
            // against the black action bar.
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        filePath = getIntent().getStringExtra("FILE_PATH");

        if (filePath != null) {
            if (actionBar != null) {
                actionBar.setTitle(new File(filePath).getName());
            }
            // A case-sensitive suffix check sends only .mp4, .3gp and .mkv paths to the video
            // player; every other path is handed to Glide as an image.
            if (!(filePath.endsWith(".mp4") || filePath.endsWith(".3gp") || filePath.endsWith(".mkv"))) {
                Glide.with(this)
                        .load(filePath)
                        .placeholder(R.drawable.ic_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(photoView);
            } else {
                videoPlayer.setVisibility(View.VISIBLE);
                // SCREEN_NORMAL sets the player up inline rather than full screen, and startVideo
                // begins playback immediately.
                videoPlayer.setUp(filePath, "", JzvdStd.SCREEN_NORMAL);
                videoPlayer.startVideo();
            }
        }
        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every Jzvd player in the process, not just this one, so playback stops when the
        // screen closes.
        Jzvd.releaseAllVideos();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up goes through onBackPressed so that it shows the same interstitial; the super call
        // still runs afterwards and its result is returned.
        if (item.getItemId() == android.R.id.home) { // Respond to the action bar's Up/Home button
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the player when FileChecks treats the path as a video, so playback stops on
        // pause; an IndexOutOfBoundsException from reset is only printed.
        if (videoPlayer != null && FileChecks.isVideoPath(filePath)) {
            try {
                videoPlayer.reset();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
