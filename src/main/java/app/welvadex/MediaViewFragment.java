/*
 * Shows one status image or video and lets the user save it, share it, or send it to one fixed
 * messaging-app package. The arguments choose the source. A plain file path gives `mediaFile`,
 * used before scoped storage or for old data. Otherwise the colon-separated path becomes a
 * document-tree URI in `mediaUri`, read through the content resolver. Saving runs in an AsyncTask:
 * `SaveFileTask` copies from `mediaFile` and `CopyUriTask` from `mediaUri`. For an image or video,
 * either task writes a file named from the current millis into `AppConstants.saveFolderPath`, asks
 * the media scanner to index it, and then notifies the `ReadyListener`. `host` is set in
 * `onAttach`, cleared in `onDetach` and refilled in `onResume`, and most paths use it as their
 * Context.
 */
package app.welvadex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;
import uriaccess.UriPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaViewFragment extends Fragment {

    /**
     * Called from both save tasks' `onPostExecute` with `rootView` after a file is written. It is
     * set through `setCallback` and may stay null, in which case nothing is notified.
     */
    public MediaViewFragment.ReadyListener callback;
    /**
     * The activity used as Context for permissions, Glide, the scanner and FileProvider. It is
     * null between `onDetach` and the next `onAttach` or `onResume`, which is why the callbacks
     * check it.
     */
    private AppCompatActivity host;

    /**
     * Filled from the "path" argument in `onCreateView`. In URI mode it must hold at least three
     * colon-separated parts, because `buildDocumentUri` reads elements 1 and 2. `getString` can
     * also replace the empty default with null.
     */
    public String mediaPath = "";
    /**
     * Non-null only in file mode. A null value is what sends `onCreateView` into URI mode.
     */
    private File mediaFile;
    /**
     * Built in `onCreateView` only when `mediaFile` is null and `mediaPath` is not. The URI
     * permission checks, `CopyUriTask` and the share intents read it from there.
     */
    private Uri mediaUri;
    /**
     * From the "IS_OLDER" argument. It picks the Old/New analytics labels, forces file mode even
     * under scoped storage, and makes sharing use FileProvider URIs.
     */
    private boolean isOldData = false;
    /**
     * From the "IS_CURRENT" argument. `startPendingVideo` uses it once and then clears it.
     */
    private boolean autoPlay = false;
    /**
     * Read from the "TRANSFER" preference in `onCreateView`. While false, `CopyUriTask` may run
     * `migrateFiles` before it saves.
     */
    private boolean transferDone = false;
    private FirebaseAnalytics analytics;

    private JzvdStd videoPlayer;
    private ImageView downloadButton;
    private PhotoView photoView;
    private ImageView whatsAppButton;
    private ImageView shareButton;
    private ViewGroup rootView;
    /**
     * Assigned only on Android 13 and later, where the download button passes it to
     * `permissionLauncher`. Older versions request permissions through `requestPermissions` with
     * code 202 instead.
     */
    private String[] mediaPermissions;
    /**
     * Its result callback starts `CopyUriTask` once every requested permission and the URI
     * permission are granted.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    // The player's copy of a scoped-storage video, made in the background.
    private volatile File tempCopy;

    /**
     * Copies `mediaFile` into the save folder off the main thread. The result is the new file, or
     * null when `mediaFile` is null, is neither an image nor a video, or the copy throws an
     * IOException. On failure the partial output is deleted.
     */
    private class SaveFileTask extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... voids) {
            File outputFile = null;
            FileOutputStream out = null;
            FileInputStream fileInput = null;

            try {
                byte[] buffer;
                // In URI mode `mediaFile` is null, so nothing is written and null is returned.
                if (mediaFile != null) {
                    int count;
                    if (FileChecks.isImageFile(mediaFile)) {
                        File saveFolder = new File(AppConstants.saveFolderPath);
                        saveFolder.mkdirs();
                        // Guard against path traversal in the source file name
                        String canonicalPath = (new File(mediaFile.getParent(), mediaFile.getName())).getCanonicalPath();
                        if (!canonicalPath.startsWith(mediaFile.getParent())) {
                            throw new IllegalArgumentException();
                        }
                        // The name is the current millis plus an extension, so a clock value of
                        // 1234 gives "1234.jpg" in the save folder.
                        String fileName = String.format(Locale.getDefault(), "%d.jpg", System.currentTimeMillis());
                        outputFile = new File(saveFolder, fileName);
                        out = new FileOutputStream(outputFile);
                        fileInput = new FileInputStream(mediaFile);
                        buffer = new byte[1024];

                        // Copies in 1 KB chunks until `read` reports end of stream with -1.
                        while ((count = fileInput.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }

                        Bundle params = new Bundle();
                        if (isOldData) {
                            params.putString("Click", "MixMediaSlide OldDataDownload");
                        } else {
                            params.putString("Click", "MixMediaSlide NewDataDownload");
                        }

                        analytics.logEvent("Button", params);
                        // The input is closed here on success. The finally block then hands both
                        // streams to `closeStreams` on every path.
                        fileInput.close();
                    } else if (FileChecks.isVideoFile(mediaFile)) {
                        File saveFolder = new File(AppConstants.saveFolderPath);
                        saveFolder.mkdirs();
                        // Guard against path traversal in the source file name
                        String canonicalPath = (new File(mediaFile.getParent(), mediaFile.getName())).getCanonicalPath();
                        if (!canonicalPath.startsWith(mediaFile.getParent())) {
                            throw new IllegalArgumentException();
                        }

                        String fileName = String.format(Locale.getDefault(), "%d.mp4", System.currentTimeMillis());
                        outputFile = new File(saveFolder, fileName);
                        out = new FileOutputStream(outputFile);
                        fileInput = new FileInputStream(mediaFile);
                        buffer = new byte[1024];

                        while ((count = fileInput.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }

                        Bundle params = new Bundle();
                        if (isOldData) {
                            params.putString("Click", "MixMediaSlide OldDataDownload");
                        } else {
                            params.putString("Click", "MixMediaSlide NewDataDownload");
                        }

                        analytics.logEvent("Button", params);
                        fileInput.close();
                    }
                }
                // `out` stays null when neither branch matched, and then flush and close are
                // skipped.
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (FileNotFoundException fnfE) {
                fnfE.printStackTrace();
                if (outputFile != null) outputFile.delete();
                outputFile = null;
            } catch (IOException e) {
                e.printStackTrace();
                if (outputFile != null) outputFile.delete();
                outputFile = null;
            } finally {
                StatusFileUtil.closeStreams(fileInput, out);
            }

            return outputFile;
        }

        @Override
        protected void onPostExecute(File result) {
            // The media scan and the callback run only when a file was written, the callback if
            // host is alive and a listener is set.
            if (result != null) {
                scanFile(result);
            }

            if (result != null && host != null && !host.isFinishing() && callback != null) {
                callback.onReady(rootView);
            }
        }
    }

    /**
     * Returns the absolute path of a temp copy of the URI's content. It returns null when the URI
     * permission is missing, `host` is null, opening or copying throws an IOException, or a
     * SecurityException occurs. It runs on the background executor started in `onCreateView`, and
     * the path is handed to the player there.
     */
    public String copyUriToTempFile(Uri uri) {
        if (UriPermissions.of(host, uri).isGranted()) {
            if (host != null) {
                Context context = host.getApplicationContext();
                ContentResolver contentResolver = context.getContentResolver();
                try (InputStream istream = contentResolver.openInputStream(uri)) {
                    if (istream == null) {
                        throw new RuntimeException("stream is null");
                    }

                    // The suffix is "dat" with no dot. The file is removed when this page is
                    // destroyed, or else when the VM exits.
                    File file = File.createTempFile("mediaplayertmp", "dat");
                    file.deleteOnExit();
                    // `tempCopy` is set before the copy starts, so `onDestroy` can still remove
                    // the file after a failed copy.
                    tempCopy = file;
                    String scratchPath = file.getAbsolutePath();

                    try (FileOutputStream ostream = new FileOutputStream(file)) {
                        // The copy uses a 128-byte buffer and stops when `read` returns -1.
                        byte[] buf = new byte[128];
                        int nread;
                        while ((nread = istream.read(buf)) > 0) {
                            ostream.write(buf, 0, nread);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return null;
                    }
                    return scratchPath;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return null;
                } catch (SecurityException se) {
                    se.printStackTrace();
                    // Set up a Handler to run on the main UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Show Toast on the main UI thread
                            Toast.makeText(host, "Security Exception", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        // Reached when the URI permission is not granted, when `host` is null, or after a
        // SecurityException.
        return null;
    }

    /**
     * On Android 13 and later, true only when all three READ_MEDIA permissions are granted, the
     * same set as `mediaPermissions`. On older versions, true only when both read and write
     * external storage are granted. It returns false when `host` is null. It is called from the
     * download click and from `CopyUriTask`'s background thread.
     */
    private boolean hasStoragePermission() {
        if (host != null) {
            int readPerm, writePerm, audioPerm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                readPerm = host.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
                writePerm = host.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
                audioPerm = host.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);

                return readPerm == PackageManager.PERMISSION_GRANTED &&
                        writePerm == PackageManager.PERMISSION_GRANTED &&
                        audioPerm == PackageManager.PERMISSION_GRANTED;
            } else {
                readPerm = host.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                writePerm = host.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                return readPerm == PackageManager.PERMISSION_GRANTED
                        && writePerm == PackageManager.PERMISSION_GRANTED;
            }
        }

        return false;
    }

    /**
     * The share path for scoped-storage pages that are not old data. The MIME type comes from
     * `mediaPath`'s extension, and no type is set when it is neither image nor video. The stream
     * is `mediaUri` when present. Otherwise old data gets a FileProvider URI and new data a file
     * URI.
     */
    private void shareMedia() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        if (FileChecks.isVideoPath(mediaPath)) {
            shareIntent.setType("video/*");
            Bundle params = new Bundle();
            if (isOldData)
                params.putString("Click", "MixMediaSlide OldDataShare");
            else
                params.putString("Click", "MixMediaSlide NewDataShare");

            analytics.logEvent("Button", params);
        } else if (FileChecks.isImagePath(mediaPath)) {
            shareIntent.setType("image/*");
            Bundle params = new Bundle();
            if (isOldData)
                params.putString("Click", "MixMediaSlide OldDataShare");
            else
                params.putString("Click", "MixMediaSlide NewDataShare");

            analytics.logEvent("Button", params);
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "Status Saver");
        Uri openFileUri = null;
        // In URI mode `mediaUri` is always set, so the FileProvider and file-URI branches only
        // serve pages that were built in file mode.
        if (mediaUri == null) {
            if (isOldData) {
                openFileUri = FileProvider.getUriForFile(host,
                        "com.zenvotec.businesswhatsapp.provider", new File(mediaPath));
            } else openFileUri = Uri.fromFile(new File(mediaPath));
        } else openFileUri = mediaUri;
        shareIntent.putExtra(Intent.EXTRA_STREAM, openFileUri);
        // The share text is shareMessage when it is non-empty, and the promo text otherwise.
        shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(host) : AppConstants.shareMessage);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        Intent chooserIntent = Intent.createChooser(shareIntent, "Share Video");
        // `startActivity` on a Fragment needs it to be attached to its host at the time of the
        // click.
        startActivity(chooserIntent);
    }

    /**
     * Probes whether the save folder accepts writes by creating and then deleting "temp.jpg" in
     * it. It returns false when the folder is not writable, when that file already exists
     * (`createNewFile` returns false), or when creation throws.
     */
    private boolean canWriteStorage() {
        File tempFile = new File(AppConstants.saveFolderPath, "temp.jpg");
        if (tempFile.getParentFile().canWrite()) {
            try {
                if (tempFile.createNewFile()) {
                    tempFile.delete();
                    return true;
                }
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Runs on `CopyUriTask`'s background thread. When the current save folder fails the write
     * probe and differs from Pictures/<fold_name>, it copies every file across and then points
     * `saveFolderPath` and the "storage_chooser_path" preference at the new folder. Originals are
     * left in place. A file that fails to copy is logged and skipped.
     */
    private void migrateFiles() {
        if (host == null) return;

        // For example, with fold_name "Saver" the target is the public Pictures directory followed
        // by "/Saver".
        String newSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + host.getString(R.string.fold_name);
        String oldSavePath = AppConstants.saveFolderPath;
        // Migrate files only if the current directory is not writable
        if (!canWriteStorage() && !oldSavePath.equals(newSavePath)) {
            File savedFilePath = new File(oldSavePath);
            File[] listFile = savedFilePath.listFiles();
            // `listFiles` returns null when the old folder is missing or unreadable. Then nothing
            // is copied and the save path stays as it was.
            if (listFile != null) {
                for (File file : savedFilePath.listFiles()) {
                    String fileName = file.getName();
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        // The name is resolved against the old folder before any stream is opened.
                        // An IllegalArgumentException from this check falls into the generic
                        // catch, so that one file is skipped.
                        String canonicalPath = (new File(oldSavePath, fileName).getCanonicalPath());
                        if (!canonicalPath.startsWith(oldSavePath)) {
                            throw new IllegalArgumentException();
                        }
                        File newDir = new File(newSavePath);
                        if (!newDir.exists()) {
                            // `mkdirs` runs inside the loop, but only creates the folder on the
                            // first pass.
                            newDir.mkdirs();
                        }

                        in = new FileInputStream(oldSavePath + File.separator + fileName);
                        out = new FileOutputStream(newSavePath + File.separator + fileName);

                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        in.close();

                        //  write the output file
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException fnfE) {
                        fnfE.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        StatusFileUtil.closeStreams(in, out);
                    }
                }

                // Runs after the loop whenever the listing was non-null, even if every single copy
                // failed.
                AppConstants.saveFolderPath = newSavePath;
                PreferenceHelper.getInstance(host).putString("storage_chooser_path", newSavePath);
            }
        }
        // Set the shared preference for "TRANSFER" to true
        PreferenceHelper.getInstance(host).putBoolean("TRANSFER", true);
    }

    /**
     * The share path for file mode. It picks the video or image variant by `mediaFile`'s type. The
     * analytics event is logged right after the scan is requested, before the chooser appears.
     */
    private void scanAndShareFile() {
        if (FileChecks.isVideoFile(mediaFile)) {
            this.scanAndShareVideo("Status Saver ", mediaPath);
            Bundle params = new Bundle();
            if (!isOldData)
                params.putString("Click", "MixMediaSlide NewDataShare");
            else
                params.putString("Click", "MixMediaSlide OldDataShare");

            analytics.logEvent("Button", params);
        } else if (FileChecks.isImageFile(mediaFile)) {
            this.scanAndShareImage("Status Saver", mediaPath);
            Bundle params = new Bundle();
            if (!isOldData)
                params.putString("Click", "MixMediaSlide NewDataShare");
            else
                params.putString("Click", "MixMediaSlide OldDataShare");

            analytics.logEvent("Button", params);

        }
    }

    /**
     * Starts playback only when this page was created as the current one, then clears the flag so
     * a later `setUp` does not start it again. It is called after `setUp` in both the file and the
     * URI paths.
     */
    private void startPendingVideo() {
        if (autoPlay) {
            videoPlayer.startVideo();
            autoPlay = false;
        }
    }

    /**
     * Saves the content behind `mediaUri` into the save folder off the main thread, after an
     * optional one-time migration. The result is the new file. It is null when `mediaPath` is
     * null, when the path is neither an image nor a video, or after any exception, in which case
     * the partial file is deleted.
     */
    private class CopyUriTask extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... voids) {
            OutputStream out = null;
            File outputFile = null;

            if ((hasStoragePermission() && FileChecks.isScopedStorage()) && !transferDone) {
                migrateFiles();
            }

            try {
                // An early return still runs the finally block, where `out` is null and is
                // skipped.
                if (mediaPath == null) return null;
                File saveFolder = new File(AppConstants.saveFolderPath);
                saveFolder.mkdirs();
                if (FileChecks.isImagePath(mediaPath)) {
                    String fileName = String.format(Locale.getDefault(), "%d.jpg", System.currentTimeMillis());
                    outputFile = new File(saveFolder, fileName);
                    out = new FileOutputStream(outputFile);
                    int count;
                    // The stream is opened through the application instance's content resolver,
                    // not through `host`. If the resolver returns null, `in.read` throws and the
                    // generic catch below handles it.
                    try (InputStream in = MyStatusApp.getInstance().getApplicationContext().getContentResolver().openInputStream(mediaUri)) {
                        byte[] buffer = new byte[1024];
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                    Bundle params = new Bundle();
                    if (isOldData) {
                        params.putString("Click", "MixMediaSlide OldDataDownload");
                    } else {
                        params.putString("Click", "MixMediaSlide NewDataDownload");
                    }
                    analytics.logEvent("Button", params);
                } else if (FileChecks.isVideoPath(mediaPath)) {
                    String fileName = String.format(Locale.getDefault(), "%d.mp4", System.currentTimeMillis());
                    outputFile = new File(saveFolder, fileName);
                    out = new FileOutputStream(outputFile);
                    int count;
                    try (InputStream in = MyStatusApp.getInstance().getApplicationContext().getContentResolver().openInputStream(mediaUri)) {
                        byte[] buffer = new byte[1024];
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                    Bundle params = new Bundle();
                    if (isOldData) {
                        params.putString("Click", "MixMediaSlide OldDataDownload");
                    } else {
                        params.putString("Click", "MixMediaSlide NewDataDownload");
                    }

                    analytics.logEvent("Button", params);
                }
                // The value is returned from inside the try, so the finally block flushes and
                // closes `out` before the caller receives the file.
                return outputFile;
            } catch (Exception e) {
                e.printStackTrace();
                if (outputFile != null) outputFile.delete();
                outputFile = null;
            } finally {
                try {

                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return outputFile;
        }

        @Override
        protected void onPostExecute(File result) {
            if (result != null) {
                scanFile(result);
            }

            if (result != null && host != null && !host.isFinishing() && callback != null) {
                callback.onReady(rootView);
            }
        }
    }

    /**
     * Scans a media file and shares it with other apps
     *
     * @param path path of the media file
     */
    public void scanAndShareVideo(final String title, final String path) {
        MediaScannerConnection.scanFile(host, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                Uri openFileUri = null;
                // Without a scanned URI, old data, or any file from Android 7 on, uses FileProvider
                // and new data before 7 a file URI. The authority must match the FileProvider's.
                if (uri == null) {
                    if (isOldData || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        openFileUri = FileProvider.getUriForFile(host,
                                "com.zenvotec.businesswhatsapp.provider", new File(path));
                    } else openFileUri = Uri.fromFile(new File(path));
                } else openFileUri = uri;

                shareIntent.putExtra(Intent.EXTRA_STREAM, openFileUri);
                // The share text is added only while `host` is set, because the promo text is
                // built from it.
                if (host != null)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(host) : AppConstants.shareMessage);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                Intent chooserIntent = Intent.createChooser(shareIntent, "Share Video");
                startActivity(chooserIntent);
            }
        });
    }

    /**
     * Clearing `host` makes the lifecycle and task callbacks skip Context work until `onResume` or
     * `onAttach` sets it again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Video pages reset their player when paused, so playback does not continue off screen. An
     * IndexOutOfBoundsException from the player's reset is caught and logged.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (videoPlayer != null && FileChecks.isVideoPath(mediaPath)) {
            try {
                videoPlayer.reset();
            } catch (IndexOutOfBoundsException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /**
     * Code 202 is the legacy storage request sent from the download button before Android 13.
     * `CopyUriTask` starts only when both results are granted, both permissions still check as
     * granted, and the URI permission holds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 202) {
            // The length check guards the two indexes. For example, a single-result array goes to
            // the else branch.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        UriPermissions.of(host, mediaUri).isGranted()) {
                    new CopyUriTask().execute();
                }
            } else {
                // On a denial, a toast is shown and the app-details settings page is opened, so
                // the user can grant the permission there.
                Toast.makeText(host, getString(R.string.allow_perm), Toast.LENGTH_LONG).show();
                // Direct the user to the app settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", host.getPackageName(), null));
                startActivity(intent);
            }
        }
    }

    /**
     * Refills a cleared `host` from `MyStatusApp.currentActivity`, so pages that come back after
     * `onDetach` have a Context again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (host == null) {
            host = MyStatusApp.currentActivity;
        }
    }

    /**
     * Only an AppCompatActivity context is kept. Any other kind leaves `host` as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            host = (AppCompatActivity) context;
        }
    }

    // Builds a document tree URI for external storage from a colon-separated path
    public String buildDocumentUri(String path) {
        String[] parts = path.split(":");
        String uri = "content://com.android.externalstorage.documents/tree/primary%3A" +
                parts[1].replaceAll("/", "%2F") + "%3A" +
                parts[2].replaceAll("/", "%2F");
        // Any encoded "%2Fdocument%2Fprimary" is turned back into "/document/primary", so that
        // part of the path stays as literal URI segments.
        uri = uri.replace("%2Fdocument%2Fprimary", "/document/primary");
        return uri;
    }

    /**
     * Requests an index of the saved file with no completion listener. It does nothing when the
     * file or `host` is null.
     */
    public void scanFile(File outputFile) {
        if (outputFile != null && host != null) {
            String[] paths = new String[]{outputFile.getAbsolutePath()};
            MediaScannerConnection.scanFile(host, paths, null, null);
        }
    }

    public void setCallback(MediaViewFragment.ReadyListener listener) {
        callback = listener;
    }

    /**
     * Releases every Jzvd player, then starts this page's player only if it is a video page whose
     * media interface has been set.
     */
    public void onVisibilityChanged(boolean visible) {
        Jzvd.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.mediaInterfaceClass != null && FileChecks.isVideoPath(mediaPath)) {
            videoPlayer.startVideo();
        }
    }

    /**
     * Scans a media file and shares it with other apps
     *
     * @param path path of the media file
     */
    public void scanAndShareImage(final String title, final String path) {
        MediaScannerConnection.scanFile(host, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(host) : AppConstants.shareMessage);
                Uri openFileUri = null;
                if (uri == null) {
                    if (isOldData || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        openFileUri = FileProvider.getUriForFile(host,
                                "com.zenvotec.businesswhatsapp.provider", new File(path));
                    } else openFileUri = Uri.fromFile(new File(path));
                } else openFileUri = uri;

                shareIntent.putExtra(Intent.EXTRA_STREAM, openFileUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                Intent chooserIntent = Intent.createChooser(shareIntent, "Share Image");
                startActivity(chooserIntent);
            }
        });
    }

    private void shareToWhatsApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(FileChecks.isImagePath(mediaPath) ? "image/*" : "video/*");
        shareIntent.setPackage("com.whatsapp");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri openFileUri = null;
        if (mediaUri == null) {
            if (isOldData) {
                openFileUri = FileProvider.getUriForFile(host,
                        "com.zenvotec.businesswhatsapp.provider", new File(mediaPath));
            } else openFileUri = Uri.fromFile(new File(mediaPath));
        } else openFileUri = mediaUri;
        shareIntent.putExtra(Intent.EXTRA_STREAM, openFileUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(host) : AppConstants.shareMessage);
        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
        startActivity(chooserIntent);
    }

    /**
     * Used outside scoped storage. It scans `mediaPath` first so the scanner's URI can be used.
     * Otherwise it builds a FileProvider URI for old data or Android 7+, and a file URI before
     * that.
     */
    public void shareToWhatsAppDirect() {
        MediaScannerConnection.scanFile(host, new String[]{mediaPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType(FileChecks.isImagePath(mediaPath) ? "image/*" : "video/*");
                        shareIntent.setPackage("com.whatsapp");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri openFileUri = null;
                        if (uri == null) {
                            if (isOldData || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                openFileUri = FileProvider.getUriForFile(host,
                                        "com.zenvotec.businesswhatsapp.provider", new File(mediaPath));
                            } else openFileUri = Uri.fromFile(new File(mediaPath));
                        } else openFileUri = uri;
                        shareIntent.putExtra(Intent.EXTRA_STREAM, openFileUri);
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                TextUtils.isEmpty(AppConstants.shareMessage) ? StatusFileUtil.getPromoText(host) : AppConstants.shareMessage);

                        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
                        startActivity(chooserIntent);
                    }
                });
    }

    /**
     * Reads the arguments and chooses file or URI mode. It then shows the image or sets up the
     * player, wires the three buttons, and registers the permission launcher. `rootView` is kept
     * for the save tasks' callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_show_play_media, container, false);
        analytics = FirebaseAnalytics.getInstance(host);
        Bundle params = new Bundle();
        params.putString("PageView", "ShowPlayMediaFragment MixMediaSlide Screen");
        analytics.logEvent("Details", params);
        if (getArguments() != null) {
            mediaPath = getArguments().getString("path");
            autoPlay = getArguments().getBoolean("IS_CURRENT");
            isOldData = getArguments().getBoolean("IS_OLDER");
            // File mode when the path is non-empty and storage is not scoped.
            if (mediaPath != null && !FileChecks.isScopedStorage() && !mediaPath.equals("")) {
                mediaFile = new File(mediaPath);
            }
            // Old data forces file mode even under scoped storage.
            if (isOldData && !mediaPath.equals("")) {
                mediaFile = new File(mediaPath);
            }
        }

        photoView = rootView.findViewById(R.id.single_item_img);
        videoPlayer = rootView.findViewById(R.id.jzvdStd);
        shareButton = rootView.findViewById(R.id.mImgShare);
        whatsAppButton = rootView.findViewById(R.id.mImgWShare);
        downloadButton = rootView.findViewById(R.id.mImgDownload);
        if (mediaFile != null) {
            if (FileChecks.isImageFile(mediaFile)) {
                photoView.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                // The bitmap is decoded at full size as RGB_565, two bytes per pixel, on the main
                // thread.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), options);
                photoView.setImageBitmap(bitmap);
            } else if (FileChecks.isVideoFile(mediaFile)) {
                photoView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                // The player gets the file path directly, and Glide loads the poster from a file
                // URI.
                videoPlayer.setUp(mediaFile.getPath(), "");
                videoPlayer.posterImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(host).load(Uri.fromFile(mediaFile)).into(videoPlayer.posterImageView);
                startPendingVideo();
            }
        } else if (mediaPath != null) {
            // URI mode. The document URI is used both to display the media and for the later
            // permission checks.
            mediaUri = Uri.parse(buildDocumentUri(mediaPath));
            if (FileChecks.isImagePath(mediaPath)) {
                photoView.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                Glide.with(host).load(mediaUri).into(photoView);
            } else if (FileChecks.isVideoPath(mediaPath)) {
                photoView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);

                // Copy the content URI to a local file in the background before playback
                ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
                copyExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (host != null) {
                            String localPath = copyUriToTempFile(mediaUri);
                            // The result is posted back to the main looper because `setUp` and
                            // playback change views.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null path leaves the player with no source, while the
                                    // poster still loads below.
                                    if (localPath != null) {
                                        videoPlayer.setUp(localPath, "");
                                        startPendingVideo();

                                    }
                                }
                            });
                        }
                    }
                });
                // `shutdown` only stops new submissions. The copy that is already queued still
                // runs, and the thread ends after it.
                copyExecutor.shutdown();
                videoPlayer.posterImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(host).load(mediaUri).into(videoPlayer.posterImageView);
            }
        }

        // Read here, before any click can start `CopyUriTask`, which checks it on its background
        // thread.
        transferDone = PreferenceHelper.getInstance(host).getBoolean("TRANSFER", false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.playBounceAnimation(host, view);
                StatusFileUtil.disableClickTemporarily(view);

                // Scoped new data goes through `shareMedia`, but only when the URI permission
                // holds. Everything else takes the scan-then-share path.
                if (FileChecks.isScopedStorage() && !isOldData) {
                    if (UriPermissions.of(host, mediaUri).isGranted()) {
                        MediaViewFragment.this.shareMedia();
                    }
                } else scanAndShareFile();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.playBounceAnimation(host, view);
                StatusFileUtil.disableClickTemporarily(view);

                // Scoped new data is saved through `CopyUriTask` once the storage and URI
                // permissions hold, and the missing permissions are requested otherwise. File-mode
                // pages use `SaveFileTask`.
                if (FileChecks.isScopedStorage() && !isOldData) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (hasStoragePermission()) {
                            if (UriPermissions.of(host, mediaUri).isGranted()) {
                                new CopyUriTask().execute();
                            }
                        } else {
                            permissionLauncher.launch(mediaPermissions);
                        }
                    } else {
                        if ((ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            if (UriPermissions.of(host, mediaUri).isGranted()) {
                                new CopyUriTask().execute();
                            }
                        } else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                202);
                    }
                } else new SaveFileTask().execute();

                // For video pages, `Jzvd.goOnPlayOnPause` is called after the save has been
                // started.
                if (videoPlayer != null && FileChecks.isVideoPath(mediaPath)) {
                    Jzvd.goOnPlayOnPause();
                }
            }
        });

        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.playBounceAnimation(host, view);
                StatusFileUtil.disableClickTemporarily(view);

                try {
                    // Under scoped storage the share goes straight to `shareToWhatsApp`, without a
                    // scan. Otherwise the file is scanned first.
                    if (FileChecks.isScopedStorage())
                        shareToWhatsApp();
                    else
                        shareToWhatsAppDirect();

                    Bundle params = new Bundle();
                    if (isOldData)
                        params.putString("Click", "MixMediaSlide OldDataWhatsAppShare");
                    else
                        params.putString("Click", "MixMediaSlide NewDataWhatsAppShare");

                    analytics.logEvent("Button", params);
                } catch (ActivityNotFoundException anfE) {
                    Toast.makeText(host, host.getResources().getString(R.string.whatsapp_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set here, after the click listeners are wired but before any click can run on the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaPermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }
        // The activity result API only accepts registration while the fragment is being created,
        // so this call can't move into the click handler.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> permissionsMap) {
                        // A permission counts as missing if any entry is false. An empty map
                        // leaves the flag true, because the loop never runs.
                        boolean allPermissionGranted = true;
                        for (Map.Entry<String, Boolean> entry : permissionsMap.entrySet()) {
                            if (!entry.getValue()) {
                                allPermissionGranted = false;
                            }
                        }
                        if (allPermissionGranted && UriPermissions.of(host, mediaUri).isGranted()) {
                            new CopyUriTask().execute();
                        }
                    }
                });
        return rootView;
    }

    /**
     * `tempCopy` is volatile because the copy thread writes it and this main-thread callback reads
     * it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tempCopy != null) tempCopy.delete();
    }

    /**
     * Receives the root view after a save task has written a file.
     */
    public interface ReadyListener {
        /**
         * Runs on the main thread from `onPostExecute`, with the `rootView` of the page that saved
         * the file.
         */
        void onReady(ViewGroup rootView);
    }
}
