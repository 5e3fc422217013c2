/*
 * Plays a list of audio files passed in the starting intent, one track at a time, with play and
 * pause, previous and next, a seek bar, sharing, a copy to the Downloads folder, and delete.
 * onCreate binds the views, then initPlayer reads the intent extras, builds the MediaPlayer with
 * its listeners and calls preparePlayback, which prepares asynchronously; onPrepared then starts
 * playback and runs the runnable that sets up the duration, the progress timer and the seek
 * listener. filePaths and currentPosition pick the track for every button, and isUri decides
 * whether each path is turned into a tree Uri through StatusFileUtil.pathToTreeUri. A download
 * takes one of two background copy tasks depending on scoped storage and the older-file flag, and
 * permission results come back into the same copy. A banner ad and an interstitial load once on
 * the first layout, and a loaded interstitial is shown on back before the player is released.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import androidx.activity.result.contract.ActivityResultContracts;
import uriaccess.UriPermissions;

import base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerCustomActivity extends BaseActivity {

    /**
     * Set to the newest instance in onCreate and used as the Context by the copy tasks, the
     * permission checks, the toasts and the dialogs, so it must be set before any of them run.
     */
    private static AudioPlayerCustomActivity instance;
    private ImageView backButton;
    private ImageView shareButton;
    private ImageView whatsAppShareButton;
    private ImageView downloadButton;
    private ImageView deleteButton;
    private TextView musicNameView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private SeekBar seekBar;
    private LottieAnimationView playingAnimation;
    private LottieAnimationView playingAnimation1;
    /**
     * Comes from the FILES_LIST extra; when isUri is true each entry is still a path, converted to
     * a tree Uri at each use.
     */
    private ArrayList<String> filePaths;
    private boolean isUri;
    /**
     * Index into filePaths for the current track; initPlayer maps -1 and past-the-end values to 0,
     * and previous and next keep it within 0 to size minus 1.
     */
    private int currentPosition;
    /**
     * File form of the current path, which SaveAudioTask copies from.
     */
    private File currentFile;
    private MediaPlayer mediaPlayer;
    /**
     * Polls the player every 50 ms; replaced for each prepared track and cancelled in onDestroy.
     */
    private Timer progressTimer;
    /** Built by preparePlayback for the track being prepared, and run by onPrepared once it is. */
    private Runnable onTrackPrepared;
    /**
     * Written by the timer thread and by the seek listener, and read on the UI thread; first and
     * second are shown joined by a colon.
     */
    private Pair<String, String> timeParts;
    /**
     * False from a reset until onPrepared, and again between buffering start and end; the progress
     * timer reads the player only while it is true.
     */
    private boolean isPrepared = false;
    private FirebaseAnalytics analytics;
    /**
     * From IS_FROM_DOWNLOAD; true shows delete instead of download.
     */
    private boolean isFromDownload;
    LinearLayout adContainer;
    /**
     * Non-null only after a successful load; onBackPressed shows it when present and otherwise
     * leaves at once.
     */
    private InterstitialAd interstitialAd;
    /**
     * From IS_OLDER; true sends every download through SaveAudioTask, even under scoped storage.
     */
    boolean isOlderFile = false;
    /**
     * Read once from the TRANSFER preference in initPlayer; while false, CopyToDownloadsTask runs
     * moveFilesToNewFolder first.
     */
    boolean isTransferred = false;
    private boolean isAdShown = false;
    /**
     * Set by the completion listener so the next play tap rewinds to 0; static, so it is shared by
     * every instance of this screen.
     */
    static boolean playbackCompleted;
    /**
     * True while the user drags the seek bar, so the timer does not move the thumb under the
     * finger.
     */
    boolean isSeeking = false;
    /**
     * Guards the global layout listener, which can fire many times, so the ads are requested only
     * once.
     */
    boolean isAdLoaded = false;

    /**
     * Wires every button; previous and next change currentPosition and then prepare the new track,
     * which also replaces currentFile and the track name.
     */
    private void setClickListeners() {

        playPauseButton.setOnClickListener(view -> {
            StatusFileUtil.playBounceAnimation(AudioPlayerCustomActivity.instance, view);

            if (!isAdShown) {
                isAdShown = true;
            }

            togglePlayPause();
        });

        previousButton.setOnClickListener(view -> {
            StatusFileUtil.playBounceAnimation(AudioPlayerCustomActivity.instance, view);
            // No wrap-around: at position 0 a previous tap does nothing.
            if (currentPosition > 0) {
                currentPosition--;
                // The Uri argument is built only when isUri is true; for plain files
                // preparePlayback builds its own file Uri from the path.
                preparePlayback(isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))) : null, filePaths.get(currentPosition));
            }
        });

        nextButton.setOnClickListener(view -> {
            StatusFileUtil.playBounceAnimation(AudioPlayerCustomActivity.instance, view);
            // With 3 files and position 2, the test 2 > 2 fails, so the last track has no next.
            if (filePaths.size() - 1 > currentPosition) {
                currentPosition++;
                preparePlayback(isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))) : null, filePaths.get(currentPosition));
            }
        });

        backButton.setOnClickListener(this::onBackClicked);
        shareButton.setOnClickListener(this::onShareClicked);
        whatsAppShareButton.setOnClickListener(this::onWhatsAppShareClicked);
        downloadButton.setOnClickListener(this::onDownloadClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * Converts the screen width from pixels to dp for an adaptive banner; for example, 1080 px at
     * a density of 2.75 gives 392.7, which truncates to 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Adaptive banner size for the screen width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Closes the streams of a copy that failed and deletes the partial file given. It returns
     * null, so onPostExecute shows no success for it.
     */
    private static File discardFailedCopy(InputStream inputStream, OutputStream outputStream, File outputFile) {
        StatusFileUtil.closeStreams(inputStream, outputStream);
        // outputFile is still null when the failure comes before the output path is chosen, for
        // example on getCanonicalPath, so nothing is deleted then.
        if (outputFile != null) outputFile.delete();
        return null;
    }

    /**
     * Copies currentFile byte by byte with plain file streams into Downloads under the fold_name
     * folder, naming the copy by the current time in milliseconds plus .mp3. onDownloadClicked
     * uses it outside scoped storage, or for older files.
     */
    private class SaveAudioTask extends AsyncTask<Void, Void, File> {
        protected File doInBackground(Void... params) {
            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;
            File outputFile = null;

            try {
                // Checks the list entry but copies currentFile; preparePlayback keeps the two on
                // the same track.
                if (filePaths.get(currentPosition) != null) {
                    Log.e("file_p", currentFile.getAbsolutePath());
                    // When FileChecks reports the file as already downloaded or saved, no copy is
                    // made and null is returned, so onPostExecute shows nothing.
                    if (!FileChecks.isAlreadyDownloaded(currentFile) && !FileChecks.isAlreadySaved(currentFile)) {
                        File outputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), instance.getResources().getString(R.string.fold_name));
                        if (!outputDirectory.exists()) outputDirectory.mkdirs();

                        // Resolves the source path and refuses the copy when the resolved path
                        // does not start with the parent folder.
                        String filePath = new File(currentFile.getParent(), currentFile.getName()).getCanonicalPath();
                        if (!filePath.startsWith(currentFile.getParent())) throw new IllegalArgumentException();


                        String outputFileName = String.format(Locale.getDefault(), "%d.mp3", System.currentTimeMillis());
                        outputFile = new File(outputDirectory, outputFileName);
                        outputStream = new FileOutputStream(outputFile);

                        inputStream = new FileInputStream(currentFile);

                        byte[] buffer = new byte[1024];
                        int length;
                        // read blocks until it gets at least one byte or returns -1 at the end of
                        // the stream, so the test > 0 ends the loop at the end of the file.
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        // Only the input is closed here; the output is flushed and closed after
                        // the try so that the success path can still return it.
                        inputStream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return discardFailedCopy(inputStream, outputStream, outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                return discardFailedCopy(inputStream, outputStream, outputFile);
            }
            // A flush or close failure is only logged, and the file is still returned as a
            // success.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return outputFile;
        }

        /**
         * On the UI thread: indexes the new file with the media scanner, then shows a toast and
         * the success dialog; a null result does nothing.
         */
        protected void onPostExecute(File result) {
            if (result != null) {
                scanMediaFile(result);
                Log.e("result", result.getAbsolutePath());
                Toast.makeText(instance, instance.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                StatusFileUtil.showDownloadSuccessDialog(instance);
            }
        }
    }

    /**
     * On API 33 and up, all three READ_MEDIA permissions must be granted; below that,
     * READ_EXTERNAL_STORAGE alone is checked. It returns false while instance is null.
     */
    private boolean hasMediaPermission() {
        if (instance != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int images = instance.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
                int video = instance.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
                int audio = instance.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
                return images == PackageManager.PERMISSION_GRANTED && video == PackageManager.PERMISSION_GRANTED && audio == PackageManager.PERMISSION_GRANTED;
            } else {
                return instance.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the current track through the content resolver, reading the tree Uri of its path,
     * into Downloads under the fold_name folder with a time-based .mp3 name. It is used under
     * scoped storage, where reading the file path directly is not what this task does.
     */
    private class CopyToDownloadsTask extends AsyncTask<Void, Void, File> {
        protected File doInBackground(Void... params) {
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            File outputFile = null;

            // Runs on the background thread before the copy. isTransferred is read only in
            // initPlayer, so the TRANSFER flag that moveFilesToNewFolder writes takes effect on
            // the next opening of this screen.
            if (hasMediaPermission() && FileChecks.isScopedStorage()) {
                if (!isTransferred)
                    moveFilesToNewFolder();
            }

            try {
                if (filePaths.get(currentPosition) != null) {
                    // Unlike SaveAudioTask, the target folder is created before the
                    // already-downloaded check, so it can exist even when no copy is made.
                    File destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), instance.getResources().getString(R.string.fold_name));
                    if (!destinationDirectory.exists()) destinationDirectory.mkdirs();

                    // The checks work on the path string, not a File, since the source is reached
                    // through a Uri.
                    if (!FileChecks.isAlreadyDownloadedPath(filePaths.get(currentPosition)) && !FileChecks.isAlreadySavedPath(filePaths.get(currentPosition))) {
                        String outputFileName = String.format(Locale.getDefault(), "%d.mp3", System.currentTimeMillis());
                        outputFile = new File(destinationDirectory, outputFileName);
                        outputStream = new FileOutputStream(outputFile);

                        // Uses the application context's resolver, so the read does not depend on
                        // this activity still being alive.
                        inputStream = MyStatusApp.getInstance().getApplicationContext().getContentResolver().openInputStream(Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))));

                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, length);
                            }
                        } finally {
                            // The input stream is closed even when a read or write fails. The
                            // output stream is closed after the try, or by discardFailedCopy
                            // when a read or write fails.
                            if (inputStream != null)
                                inputStream.close();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return discardFailedCopy(inputStream, outputStream, outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                return discardFailedCopy(inputStream, outputStream, outputFile);
            }
            // outputStream is non-null only when a copy was started; flush and close errors are
            // logged and the file is still returned.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return outputFile;
        }

        protected void onPostExecute(File result) {
            if (result != null) {
                scanMediaFile(result);
                Log.e("result", result.getAbsolutePath());
                Toast.makeText(instance, instance.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                StatusFileUtil.showDownloadSuccessDialog(instance);
            }
        }
    }

    /**
     * Goes through onBackPressed so that a loaded interstitial is shown before leaving.
     */
    private void onBackClicked(View view) {
        StatusFileUtil.playBounceAnimation(instance, view);
        onBackPressed();
    }

    /**
     * Sends the current track through the system chooser; the temporary click disable limits
     * repeated taps.
     */
    private void onShareClicked(View view) {
        StatusFileUtil.playBounceAnimation(instance, view);
        StatusFileUtil.disableClickTemporarily(view);
        Bundle bundle = new Bundle();
        bundle.putString("Click", "Audio Preview Share Btn");
        analytics.logEvent("Button", bundle);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the Uri in EXTRA_STREAM without a storage permission of its
        // own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("audio/*");
        // The share text is AppConstants.shareMessage when it is non-empty, and the promo text
        // otherwise.
        shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(this) : AppConstants.shareMessage);
        // For plain files, the authority is the package name plus .provider, which has to match a
        // FileProvider declared for this app, or getUriForFile throws.
        shareIntent.putExtra(Intent.EXTRA_STREAM, isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))) : FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(filePaths.get(currentPosition))));
        startActivity(Intent.createChooser(shareIntent, "Share With"));
    }

    /**
     * Same share intent as onShareClicked but limited to the com.whatsapp package; any exception,
     * including one from startActivity, ends in the not-available toast.
     */
    private void onWhatsAppShareClicked(View view) {
        StatusFileUtil.playBounceAnimation(instance, view);
        StatusFileUtil.disableClickTemporarily(view);
        Bundle bundle = new Bundle();
        bundle.putString("Click", "Audio Preview WhatsApp Share Btn");
        analytics.logEvent("Button", bundle);
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("audio/*");
            // setPackage limits resolution to that one package.
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(this) : AppConstants.shareMessage);
            shareIntent.putExtra(Intent.EXTRA_STREAM, isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))) : FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(filePaths.get(currentPosition))));
            startActivity(Intent.createChooser(shareIntent, "Share With"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "" + instance.getResources().getString(R.string.whatsapp_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the copy route. Under scoped storage, for a file that is not older: on API 33 and up
     * it needs the media permissions, otherwise it asks through permissionLauncher; below 33 it
     * needs WRITE_EXTERNAL_STORAGE, otherwise it asks with request code 202. In both cases a
     * granted UriPermissions check then starts CopyToDownloadsTask. Every other case goes to
     * SaveAudioTask.
     */
    private void onDownloadClicked(View view) {
        StatusFileUtil.playBounceAnimation(instance, view);
        StatusFileUtil.disableClickTemporarily(view);
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "Audio Preview Download Cancel Btn");
        analytics.logEvent("Details", bundle);
        try {
            if (FileChecks.isScopedStorage() && !isOlderFile) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (hasMediaPermission()) {
                        // The copy starts only when isGranted() returns true. Otherwise the
                        // click does nothing further.
                        UriPermissions uriPermissions = UriPermissions.of(instance, Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))));
                        if (uriPermissions.isGranted()) {
                            new AudioPlayerCustomActivity.CopyToDownloadsTask().execute();
                        }
                    } else {
                        // mediaPermissions is filled in onCreate only on API 33 and up, which is
                        // also the only branch that reaches this launch.
                        permissionLauncher.launch(mediaPermissions);
                    }
                } else if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    UriPermissions uriPermissions = UriPermissions.of(instance, Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))));
                    if (uriPermissions.isGranted()) {
                        new AudioPlayerCustomActivity.CopyToDownloadsTask().execute();
                    }
                } else {
                    // Runtime permission requests exist from API 23; below that nothing is asked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                202
                        );
                    }
                }
            } else {
                // No permission check on this route; the copy itself fails with an IOException if
                // access is refused.
                new AudioPlayerCustomActivity.SaveAudioTask().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreate; its callback starts CopyToDownloadsTask when every requested
     * permission comes back granted.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    private String[] mediaPermissions;

    /**
     * Asks the media scanner to index the new copy so that it shows up in media apps; it passes no
     * MIME type and no callback.
     */
    public void scanMediaFile(File file) {
        if (file != null && instance != null) {
            String[] paths = {file.getAbsolutePath()};
            MediaScannerConnection.scanFile(instance, paths, null, null);
        }
    }

    /**
     * On API 30 and up, deletion goes through a MediaStore delete request, and the system
     * confirmation result comes back to onActivityResult with code 566. Older versions show
     * showDeleteDialog, which deletes the file directly.
     */
    private void onDeleteClicked(View view) {
        StatusFileUtil.playBounceAnimation(instance, view);
        StatusFileUtil.disableClickTemporarily(view);
        Bundle bundle = new Bundle();
        bundle.putString("Click", "Audio Preview Delete Ok Btn");
        analytics.logEvent("Button", bundle);
        try {
            // createDeleteRequest needs a MediaStore Uri, which findMediaUri looks up from the
            // file path; a file that is missing or not found leaves uriList empty, and the request
            // is still made.
            if (instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<Uri> uriList = new ArrayList<>();
                if (filePaths.get(currentPosition) != null) {
                    File file = new File(filePaths.get(currentPosition));
                    if (file.exists()) {
                        Uri mediaUri = StatusFileUtil.findMediaUri(file.getPath(), instance);
                        if (mediaUri != null) {
                            uriList.add(mediaUri);
                        } else {
                            Toast.makeText(instance, instance.getString(R.string.retry), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                try {
                    // The user confirms in the system UI; on RESULT_OK, onActivityResult finishes
                    // this screen.
                    IntentSender intentSender = MediaStore.createDeleteRequest(instance.getContentResolver(), uriList).getIntentSender();
                    startIntentSenderForResult(intentSender, 566, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            } else {
                // Skipped while the activity is finishing, because a dialog cannot be shown on a
                // finishing window.
                if (!instance.isFinishing())
                    showDeleteDialog(instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before initPlayer, which sets the visibility of these buttons and the track name.
     */
    private void bindViews() {
        backButton = findViewById(R.id.mImgBack);
        shareButton = findViewById(R.id.mImgShareFile);
        whatsAppShareButton = findViewById(R.id.mImgWpShareFile);
        downloadButton = findViewById(R.id.mImgDownloadFile);
        deleteButton = findViewById(R.id.mImgDeleteFile);
        musicNameView = findViewById(R.id.mTvMusicName);
        totalTimeView = findViewById(R.id.mTvTotalTime);
        currentTimeView = findViewById(R.id.mTvCurrentTime);
        playPauseButton = findViewById(R.id.mImgPlayPause);
        previousButton = findViewById(R.id.mImgPrevious);
        nextButton = findViewById(R.id.mImgNext);
        seekBar = findViewById(R.id.mSeekbar);
        playingAnimation = findViewById(R.id.mLottieView);
        playingAnimation1 = findViewById(R.id.mLottieView1);
    }

    /**
     * Probes write access by creating temp.jpg in the save folder and deleting it again. It
     * returns false if the file already exists, if the folder fails canWrite, or on IOException.
     */
    private boolean canWriteStorage() {
        File file = new File(AppConstants.saveFolderPath, "temp.jpg");
        boolean successCreation = false;
        if (file.getParentFile().canWrite()) {
            try {
                successCreation = file.createNewFile();
                if (successCreation) file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return successCreation;
    }

    /**
     * When the save folder cannot be written and is not already Pictures under fold_name, copies
     * each file from it into that public folder, then points AppConstants.saveFolderPath and the
     * storage_chooser_path preference at the public folder. The source files are not deleted.
     * TRANSFER is set to true in every case, even when nothing was copied.
     */
    private void moveFilesToNewFolder() {
        if (instance == null)
            return;
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // For example, the Pictures directory plus a slash plus the fold_name string.
        String publicSaveFolderPath = new StringBuilder(directory.toString()).append("/").append(instance.getString(R.string.fold_name)).toString();
        String saveFolderPath = AppConstants.saveFolderPath;
        boolean canWriteStorage = canWriteStorage();
        // A writable save folder, or one that is already the public folder, skips the copy
        // entirely.
        if (!canWriteStorage && !saveFolderPath.equals(publicSaveFolderPath)) {
            File saveSourceFolder = new File(saveFolderPath);
            // listFiles returns null when the path is not a directory or cannot be read; then the
            // save path is left unchanged.
            if (saveSourceFolder.listFiles() != null) {
                File[] listFiles = saveSourceFolder.listFiles();
                for (File file : listFiles) {
                    String fileName = file.getName();
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        File newFile = new File(saveFolderPath, fileName);
                        // Reject names that resolve outside the source folder
                        if (!newFile.getCanonicalPath().startsWith(saveFolderPath)) {
                            throw new IllegalArgumentException();
                        }

                        File newDir = new File(publicSaveFolderPath);
                        if (!newDir.exists()) {
                            newDir.mkdirs();
                        }

                        in = new FileInputStream(saveFolderPath + File.separator + fileName);
                        // FileOutputStream truncates an existing file of the same name in the
                        // target folder, so a file copied earlier is overwritten.
                        out = new FileOutputStream(publicSaveFolderPath + File.separator + fileName);

                        // Copy the bits from input stream to output stream
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally covers both success and failure; since each file's
                        // exceptions are caught, one bad file does not stop the rest.
                        StatusFileUtil.closeStreams(in, out);
                    }
                }
                // Switched even when some copies failed, so later saves go to the public folder.
                AppConstants.saveFolderPath = publicSaveFolderPath;
                PreferenceHelper.getInstance(instance).putString("storage_chooser_path", AppConstants.saveFolderPath);
            }
        }
        PreferenceHelper.getInstance(instance).putBoolean("TRANSFER", true);
    }

    /**
     * Switches the player to one track. The player is reset before setDataSource because a used
     * MediaPlayer accepts a new source only from the idle state. prepareAsync returns at once, and
     * onPrepared arrives later on this thread's looper, so the onTrackPrepared assigned below is
     * in place before it runs.
     */
    private void preparePlayback(Uri audioUri, String filePath) {

        // Download copies currentFile, so it follows the track being played.
        currentFile = new File(filePath);
        try {
            // Cleared before the reset so that the timer stops reading position from a player that
            // is being reset.
            isPrepared = false;
            mediaPlayer.reset();
            // When isUri is false, audioUri is ignored and a file Uri is built from filePath.
            mediaPlayer.setDataSource(this, !isUri ? Uri.fromFile(new File(filePath)) : audioUri);
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // For Uri tracks, the name comes from the tree Uri's path rather than the raw list entry.
        musicNameView.setText(StatusFileUtil.getFileName(isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))).getPath() : filePaths.get(currentPosition)));

        // Runs from onPrepared, so the total time, the seek bar maximum, the progress timer and the
        // seek listener all take the prepared track's duration.
        onTrackPrepared = new Runnable() {
            @Override
            public void run() {
                // getDuration is in milliseconds, and the seek bar maximum uses the same units, so
                // progress maps straight to a seek position.
                timeParts = StatusFileUtil.formatDuration(mediaPlayer.getDuration());
                totalTimeView.setText(timeParts.first + ":" + timeParts.second);
                Log.e("mMediaPlayer", "" + mediaPlayer.getDuration());
                seekBar.setMax(mediaPlayer.getDuration());

                // The previous track's timer stops, so only one polls the player.
                if (progressTimer != null) progressTimer.cancel();
                progressTimer = new Timer();
                // The task runs on the Timer's own thread, starting at once and then every 50 ms;
                // the text goes through runOnUiThread, while the seek bar is updated directly from
                // this thread.
                progressTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Skips the poll while preparing or buffering, and while the user drags,
                        // so the thumb is not pulled back mid-drag.
                        if (isPrepared && !isSeeking) {
                            try {
                                timeParts = StatusFileUtil.formatDuration(mediaPlayer.getCurrentPosition());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentTimeView.setText(timeParts.first + ":" + timeParts.second);
                                    }
                                });
                                // This also fires onProgressChanged, which writes the same time
                                // text again.
                                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            } catch (Exception e) {
                                Log.e("MEDIA", e.getMessage() + ":");
                            }
                        }
                    }
                }, 0, 50);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Runs for timer updates and user drags alike; during a drag, it is the
                        // only thing updating the time, because isSeeking pauses the timer.
                        timeParts = StatusFileUtil.formatDuration(progress);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentTimeView.setText(timeParts.first + ":" + timeParts.second);
                            }
                        });
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Stops the timer from moving the thumb while the user holds it.
                        isSeeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek is applied only when the user releases the thumb, not at each
                        // step of the drag.
                        mediaPlayer.seekTo(seekBar.getProgress());
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                        // Cleared after the seek, so the timer resumes from the new position.
                        isSeeking = false;
                    }
                });
            }
        };
    }

    /**
     * Reads the intent extras, sets the button visibility, builds the MediaPlayer and its
     * listeners, then prepares the first track. It needs FILES_LIST to be present and non-empty,
     * because filePaths is indexed without a null check further down.
     */
    private void initPlayer() {
        if (getIntent() != null) {
            filePaths = getIntent().getStringArrayListExtra("FILES_LIST");
            isUri = getIntent().getBooleanExtra("IS_URI", false);
            currentPosition = getIntent().getIntExtra("POSITION", 0);
            // For example, POSITION -1 becomes 0, and POSITION 5 with 3 files also becomes 0 on
            // the next check.
            currentPosition = currentPosition == -1 ? 0 : currentPosition;
            if (filePaths != null && filePaths.size() > 0 && currentPosition >= filePaths.size()) {
                currentPosition = 0;
            }

            isOlderFile = getIntent().getBooleanExtra("IS_OLDER", false);
            isTransferred = PreferenceHelper.getInstance(instance).getBoolean("TRANSFER", false);
            if (filePaths != null && filePaths.size() > 0)
                currentFile = new File(filePaths.get(currentPosition));
            isFromDownload = getIntent().getBooleanExtra("IS_FROM_DOWNLOAD", false);

            if (isFromDownload) {
                downloadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            }

            // With a single track, INVISIBLE hides previous and next but keeps their layout space.
            if (filePaths.size() > 1) {
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
                previousButton.setVisibility(View.INVISIBLE);
            }
        }
        try {
            musicNameView.setText(StatusFileUtil.getFileName(isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))).getPath() : filePaths.get(currentPosition)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize media player
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // After each prepare: the flags are reset, playback starts through togglePlayPause, and
        // the duration, timer and seek bar are set up. playbackCompleted is cleared first, so the
        // toggle does not rewind.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playbackCompleted = false;
                isAdShown = false;
                isPrepared = true;
                togglePlayPause();
                onTrackPrepared.run();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Playback stops at the end of each track with no move to the next; the flag makes
                // the next play tap seek to 0 first.
                playbackCompleted = true;
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.ic_play_with_border);
                playingAnimation.pauseAnimation();
                playingAnimation1.pauseAnimation();

            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Log the buffering level
                int bufferingLevel = (int) (mp.getDuration() * (percent / 100.0));
                // For example, a duration of 200000 ms and 40 percent give 80000.
                Log.e("bufferingLevel", "" + (double) bufferingLevel);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Buffering pauses the timer's reads until MEDIA_INFO_BUFFERING_END sets
                        // the flag back.
                        isPrepared = false;
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        isPrepared = true;
                        break;
                }
                return true;
            }
        });
        preparePlayback(isUri ? Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))) : null, filePaths.get(currentPosition));
    }

    /**
     * 566 is the request code of the delete request from onDeleteClicked; RESULT_OK means the user
     * confirmed, so the screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 566:
                if (resultCode == RESULT_OK) {
                    instance.finish();
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is loaded, the player is released and the screen finished only from
        // the dismissed or failed-to-show callback, not right away.
        if (interstitialAd != null) {
            interstitialAd.show(AudioPlayerCustomActivity.this);
            // Set after show, this callback replaces the one from loadInterstitialAd; both of its
            // paths release the player and finish.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    finish();
                }
            });
        } else {
            // Without a loaded ad, the player is released at once; onDestroy then finds it null
            // and cancels only the timer.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            finish();
        }

    }

    /**
     * The order matters: instance is set before anything uses it, bindViews runs before initPlayer
     * touches the views, and the permission launcher is registered during onCreate, which
     * registerForActivityResult requires before the activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_audio_player);
        // Set before initPlayer, which reads preferences through it.
        instance = this;

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "Audio Preview Screen");
        analytics.logEvent("Details", bundle);

        adContainer = findViewById(R.id.adView);
        AdView adView = new AdView(this);

        // A null AppConstants.previewBannerId is replaced with the preview_banner string and
        // stored back, so later reads see that value.
        if (AppConstants.previewBannerId == null)
            AppConstants.previewBannerId = getString(R.string.preview_banner);

        adView.setAdUnitId(AppConstants.previewBannerId);
        adContainer.addView(adView);


        ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
        // The listener stays registered and fires on every layout pass; isAdLoaded lets only the
        // first pass request the ads.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isAdLoaded) {
                    isAdLoaded = true;
                    adContainer.setVisibility(View.VISIBLE);

                    loadBannerAd(adView);
                    loadInterstitialAd();
                }
            }
        });

        // initPlayer starts preparing the first track, so the player exists before
        // setClickListeners wires the buttons that use it.
        bindViews();
        initPlayer();
        setClickListeners();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaPermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }

        // The result callback starts the copy only when no returned entry is false; an empty map
        // also counts as all granted, and the copy then still needs the UriPermissions check.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> isGranted) {
                        boolean allGranted = true;

                        for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                            if (!entry.getValue()) {
                                allGranted = false;
                            }
                        }

                        if (allGranted) {
                            UriPermissions uriPermissions = UriPermissions.of(instance, Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))));
                            if (uriPermissions.isGranted()) {
                                new AudioPlayerCustomActivity.CopyToDownloadsTask().execute();
                            }
                        }
                    }
                });
    }

    /**
     * The size is set before loadAd as the ad library requires; if loading fails, the whole
     * container is hidden.
     */
    private void loadBannerAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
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


    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        // Load interstitial ad
        String interID = AppConstants.playerBackInterId;

        // AppConstants.playerBackInterId is used when set, and the player_back_inter string
        // otherwise. Unlike the banner value, it is not stored back.
        if (interID == null) interID = getString(R.string.player_back_inter);

        // A failed load leaves interstitialAd null, so back leaves the screen without an ad.
        InterstitialAd.load(this, interID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("ASD", adError.toString());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Clearing the field on dismissal stops a shown ad from being shown again.
                interstitialAd = ad;
                Log.i("ASD", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("ASD", "Ad dismissed fullscreen content.");
                        interstitialAd = null;
                    }

                });
            }
        });
    }

    /**
     * Releases the player if onBackPressed did not already do so, and stops the timer so that it
     * no longer polls a released player; calling cancel on a Timer that is already cancelled has
     * no effect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null) progressTimer.cancel();
    }

    /**
     * Handles code 202 from onDownloadClicked by checking the permission again rather than reading
     * grantResults, and copies only under scoped storage after the UriPermissions check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 202) {
            if (FileChecks.isScopedStorage()) {
                if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    UriPermissions uriPermissions = UriPermissions.of(instance, Uri.parse(StatusFileUtil.pathToTreeUri(filePaths.get(currentPosition))));
                    if (uriPermissions.isGranted()) {
                        new AudioPlayerCustomActivity.CopyToDownloadsTask().execute();
                    }
                }
            }
        }
    }


    /**
     * Confirmation dialog used below API 30; Yes deletes the current file directly and closes the
     * screen, and No only dismisses.
     */
    public void showDeleteDialog(final Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.mImgTop).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.mDialogTitle)).setText(context.getResources().getString(R.string.delete));
        ((TextView) dialog.findViewById(R.id.mDialogMessage)).setText(context.getResources().getString(R.string.are_u_sure));
        TextView tvCancel = dialog.findViewById(R.id.mTvCancel);
        tvCancel.setText(context.getResources().getString(R.string.no));
        TextView tvOk = dialog.findViewById(R.id.mTvOk);
        tvOk.setText(context.getResources().getString(R.string.yes));

        // The result of delete is not checked, so the screen closes even if the file stays.
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StatusFileUtil.playBounceAnimation(instance, v);
                StatusFileUtil.disableClickTemporarily(v);
                dialog.dismiss();
                if (filePaths.get(currentPosition) != null) {
                    File file = new File(filePaths.get(currentPosition));
                    file.delete();
                    instance.finish();

                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StatusFileUtil.playBounceAnimation(instance, v);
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

    /**
     * Called by the play button and by onPrepared. A playing track is paused and shows the play
     * icon; otherwise it starts, after seeking to 0 when the last track ran to its end, and shows
     * the pause icon. Both animations follow the state.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_play_with_border);
            playingAnimation.pauseAnimation();
            playingAnimation1.pauseAnimation();
        } else {

            // Without this rewind, a tap after completion would start from the end position.
            if (playbackCompleted) {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();

                playbackCompleted = false;
            } else {
                mediaPlayer.start();
            }

            playPauseButton.setImageResource(R.drawable.ic_pause_with_border);
            playingAnimation.playAnimation();
            playingAnimation1.playAnimation();
        }
    }
}
