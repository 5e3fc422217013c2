package com.zenvotec.businesswhatsapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.zenvotec.businesswhatsapp.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for status file syncing, storage access, locale handling and small UI tasks. The
 * class holds no state of its own.
 */
public class StatusFileUtil {


    /**
     * Builds an external storage tree URI from a colon-separated path.
     */
    public static String pathToTreeUri(String path) {
        String[] parts = path.split(":");
        
        String uriString = "content://com.android.externalstorage.documents/tree/primary%3A" +
                parts[1].replaceAll("/", "%2F") + "%3A" +
                parts[2].replaceAll("/", "%2F");

        uriString = uriString.replace("%2Fdocument%2Fprimary", "/document/primary");

        return uriString;
    }

    /**
     * Scans a media file to make it visible to the media scanner.
     *
     * @param context The context in which the media file is being scanned.
     * @param file The media file to be scanned.
     */
    private static void scanMediaFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Sets the title color of the action bar.
     *
     * @param ab The action bar.
     * @param color The color to set for the title.
     */
    public static void setTitleColor(ActionBar ab, int color) {
        String text = ab.getTitle().toString();
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(spanString);
    }

    /**
     * Sets the color of the status bar for the given activity's window.
     * 
     * @param activity   The activity whose status bar color will be set.
     * @param statusBarColor The color to set for the status bar.
     */
   public static void setStatusBarColor(Activity activity, int statusBarColor) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setStatusBarColor(statusBarColor);
    }

    /**
     * Sets the background drawable for a window and optionally sets the status bar color to transparent.
     *
     * @param activity The activity for which to set the window background.
     * @param drawable The drawable to set as the window background.
     */
    public static void setWindowBackground(Activity activity, Drawable drawable) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        activity.getWindow().setBackgroundDrawable(drawable);
    }

    /**
     * Shows a dialog indicating successful download.
     *
     * @param context The context in which the dialog will be shown.
     */
    public static void showDownloadSuccessDialog(Context context) {
        if (context == null) return;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download_success,null);
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(view);
        AlertDialog dialog = ad.create();
        // Transparent window background, so only the inflated layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView mTvDone = view.findViewById(R.id.mTvDone);
        mTvDone.setOnClickListener(view1 -> {
            playBounceAnimation(context,view1);
            disableClickTemporarily(view1);
            dialog.dismiss();
        });

        TextView mRateTitle = view.findViewById(R.id.mTvRateTitle);
        SimpleRatingBar ratingBar =  view.findViewById(R.id.mRatingBar);
        if(PreferenceHelper.getInstance(context).getBoolean("IS_REVIEW_GIVEN",false)){
            ratingBar.setVisibility(View.GONE);
            mRateTitle.setVisibility(View.GONE);
        }
        // A rating of 3 or less opens an email chooser to the support address. Higher ratings
        // start the in-app review flow, falling back to the store app and then the web page. Both
        // paths set IS_REVIEW_GIVEN, so the rating row is hidden the next time the dialog opens.
        ratingBar.setOnRatingBarChangeListener((compoundButton, rate, b) -> {
            if(rate <= 3.0){
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",AppConstants.supportEmail, null));
                // Stays empty if the package lookup fails, and the subject then ends with a
                // trailing space.
                String version = "";
                try {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback "+ context.getResources().getString(R.string.app_name) +" "+version);
                context.startActivity(Intent.createChooser(intent, "Send email..."));
            } else {
                ReviewManager manager = ReviewManagerFactory.create(context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.requestReviewFlow().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();

                            // The review flow needs an Activity, so this path requires that
                            // context is one.
                            manager.launchReviewFlow((Activity) context, reviewInfo).addOnCompleteListener(flowTask -> {

                            });

                        } else {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                            }
                        }
                    });
                } else {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }

            }
            PreferenceHelper.getInstance(context).putBoolean("IS_REVIEW_GIVEN",Boolean.TRUE);
            dialog.dismiss();
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Not cancelable, so only Done or a rating closes the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Applies the saved language preference to the provided context.
     *
     * @param context The context to which the saved language will be applied.
     */
    public static void applySavedLanguage(Context context) {
        String currentLang = PreferenceHelper.getInstance(context).getString("selected_language","en");
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(currentLang.toLowerCase()));
        res.updateConfiguration(conf, dm);
        ((Activity)context).onConfigurationChanged(conf);
    }

    /**
     * Compares only the language. When it differs and newLocale is non-empty, this also changes
     * the JVM default locale and returns a wrapper around a new configuration context. Otherwise
     * it wraps the original context. newLocale must not be null.
     */
    public static ContextWrapper wrapWithLocale(Context context, String newLocale) {
        int sdkInt = Build.VERSION.SDK_INT;
        Configuration config = context.getResources().getConfiguration();

        // Get the current locale
        java.util.Locale currentLocale;
        if (sdkInt >= Build.VERSION_CODES.N) {
            currentLocale = config.getLocales().get(0);
        } else {
            currentLocale = config.locale;
        }

        // Check if the new locale is valid and not empty
        if (!newLocale.equals("") && !currentLocale.getLanguage().equals(newLocale)) {
            // Set the new locale
            java.util.Locale mLocale = new java.util.Locale(newLocale);
            java.util.Locale.setDefault(mLocale);
            config.setLocale(mLocale);
            context = context.createConfigurationContext(config);
        }

        // Wrap the context
        return new ContextWrapper(context);
    }
    /**
     * From Android N onward the first locale in the configuration's list is used.
     */
    public static String getLanguageCode(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        Configuration config = context.getResources().getConfiguration();

        // Get the current locale and return its language code.
        java.util.Locale currentLocale;
        if (sdkInt >= Build.VERSION_CODES.N) {
            currentLocale = config.getLocales().get(0);
        } else {
            currentLocale = config.locale;
        }
        
        return currentLocale.getLanguage();
    }

    /**
     * Matches a persisted tree grant against a storage-relative folder path. For a grant whose
     * path is "/tree/primary:Foo/Media", the text after the first colon becomes "/Foo/Media/". So
     * filePath must start and end with "/" to match, and only the part between the first and
     * second colon is compared.
     */
    private static boolean hasPersistedPermission(Context context, String filePath) {
        if (context == null) return false;
        Log.e("TAG", "Check Path --" + filePath);
        List<UriPermission> persistedUriPermissions =  context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission: persistedUriPermissions) {
            if(permission.getUri().getPath().contains(":")) {
                String[] parts = permission.getUri().getPath().split(":");
                if(parts.length > 1) {
                    parts[1] = "/" + parts[1] + "/";
                    if(parts[1].equals(filePath)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Plays a bounce animation on the given view.
     *
     * @param context The context.
     * @param view    The view to animate.
     */
    public static void playBounceAnimation(Context context, View view) {
        if (context == null) return;
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        view.startAnimation(animation);
    }


    /**
     * Crashlytics keys are set before the copy so any recorded failure carries the source path and
     * file name. An existing destination file of the same name is truncated and overwritten. The
     * copy helpers own and close outputStream. A copy that fails deletes what it wrote, so the next
     * sync copies the file again.
     */
    private static void copyToStatusFolder(Context context, String fileName, Uri uri, String filePath) {
        File outFile = null;
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            FileOutputStream outputStream;
            File statusesFolder = getStatusFolder(context);
            statusesFolder.mkdirs();
            if(uri != null) {
                crashlytics.setCustomKey("Current Path",uri.getPath());
            } else {
                if(filePath != null) {
                    crashlytics.setCustomKey("Current Path",filePath);
                }
            }
            crashlytics.setCustomKey("File name",fileName);

            outFile = resolveFile(statusesFolder, fileName);
            outputStream = new FileOutputStream(outFile);
            if(uri != null) {
                copyUriStream(context, outputStream, uri);
            } else {
                copyFileStream(context, outputStream, filePath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (outFile != null) outFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            if (outFile != null) outFile.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (outFile != null) outFile.delete();
        }
    }

    /**
     * Syncs the status folder, then deletes files in it that are older than 7 days.
     *
     * @param context The context.
     */
    public static void deleteOldFiles(Context context) {
        syncStatuses(context);
        File statusesFolder = getStatusFolder(context);
        if (statusesFolder == null) return;
        File files[] = statusesFolder.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            try {
                // daysBetween truncates, so "> 7" means at least 8 whole days. A file 7 days and
                // 23 hours old is kept, one 8 days old is deleted. Each file is handled in its own
                // try, so one failure does not stop the rest.
                if (daysBetween(new Date(files[i].lastModified()), new Date(System.currentTimeMillis())) > 7) {
                    if (files[i].exists()) files[i].delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies new files from the selected source folder into the private status folder. Files are
     * matched by name only, so a source file whose name already exists in the destination is never
     * copied again, even if its contents changed. Any exception, including a null destination
     * folder or listing, ends the whole sync and is recorded in Crashlytics.
     */
    private static void syncStatuses(Context context) {
        try {
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
            String statusesPath = getStatusPath(preferenceHelper.getString("SELECTED_WP",""));

            // Get the folder from the statusesPath
            File sourceFolder = new File(statusesPath);

            // Check if the source folder exists
            if (sourceFolder.exists()) {
                // Direct file access needs the runtime storage permission. The document branch
                // below needs a persisted tree grant for the same folder instead.
                if(!FileChecks.isScopedStorage()) {
                    // Check if the app has storage permission
                    if(!hasStoragePermission(context)) return;

                    // Get all files from the source folder
                    File sourceFiles[] = sourceFolder.listFiles();
                    if(sourceFiles == null || sourceFiles.length <= 0) return;

                    // Get or create the destination folder
                    File destFolder = getStatusFolder(context);
                    if (!destFolder.exists()) destFolder.mkdir();

                    // Get all files from the destination folder
                    // create a list to store all files contains on Destination folder to verify weather a new file is there or not
                    List<String> fileList = new ArrayList<>();
                    for (File file : destFolder.listFiles()) {
                        fileList.add(file.getName());
                    }

                    for (File source: sourceFiles) {
                        if (!fileList.contains(source.getName())) {

                            // Copy the file to the destination folder
                            copyToStatusFolder(context, source.getName(), null, source.getPath());

                            // Scan the media file to make it visible in the media scanner
                            scanMediaFile(context, new File(destFolder, String.valueOf(source.getName())));
                        }
                    }
                } else {

                    // Strips the external storage root so the remainder can be matched against the
                    // tree grant and encoded as a tree URI.
                    String newPath = statusesPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(),"");
                    if(!hasPersistedPermission(context,newPath)) {
                        Log.e("TAG","Permission not granted");
                        return;
                    }
                    Uri storageUri = Uri.parse(encodeToTreeUri(newPath));

                    // Access the file doc from the tree uri
                    DocumentFile fileDoc = DocumentFile.fromTreeUri(context, storageUri);
                    // Starts as an empty array, so a null tree document copies nothing instead of
                    // failing.
                    DocumentFile[] sourceFiles = new DocumentFile[0];
                    if(fileDoc != null) {
                        sourceFiles = fileDoc.listFiles();
                    } else {
                        FirebaseCrashlytics.getInstance().log("fileDoc Null -" + newPath);
                    }

                    // Get or create the destination folder
                    File destFolder = getStatusFolder(context);
                    if (!destFolder.exists()) destFolder.mkdir();

                    // Get all files from the destination folder
                    // create a list to store all files contains on Destination folder to verify weather a new file is there or not
                    List<String> fileList = new ArrayList<>();
                    for (File file : destFolder.listFiles()) {
                        fileList.add(file.getName());
                    }

                    String nameString;
                    Uri uri;
                    String sourcePath;

                    for (DocumentFile source: sourceFiles) {
                        if (!fileList.contains(source.getName())) {

                            nameString = source.getName();
                            uri = source.getUri();
                            sourcePath = source.getUri().getPath();

                            // DocumentFile can report a null name, and a null name passes the
                            // contains check above, so it is rejected here before it can become a
                            // file name.
                            if(nameString != null && !nameString.equals("")) {
                                // Copy the file to the destination folder
                                copyToStatusFolder(context, nameString, uri, sourcePath);
                                // Scan the media file to make it visible in the media scanner
                                scanMediaFile(context, new File(destFolder, String.valueOf(source.getName())));
                            }

                        }
                    }

                }

            } else {
                // Handle the case when the path is available but the folder does not exist
                Log.e("TAG","File path Doesn't exist");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

     /**
     * Copies a file stream from the specified file path to the output stream.
     *
     * @param context    The context.
     * @param outputStream The output stream to write the copied file.
     * @param filePath   The path of the file to be copied.
     * @throws IOException If an I/O error occurs.
     */

    private static void copyFileStream(Context context, FileOutputStream outputStream, String filePath) throws IOException {

        // Closes both streams on every path. The caller passes ownership of outputStream
        // here.
        try (outputStream; FileInputStream fs = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fs.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copies a file stream from the specified URI to the output stream.
     *
     * @param context    The context.
     * @param outputStream The output stream to write the copied file.
     * @param uri        The URI of the file to be copied.
     * @throws IOException If an I/O error occurs.
     */
    private static void copyUriStream(Context context, FileOutputStream outputStream, Uri uri) throws IOException {
        // The output stream is flushed and closed even when the URI is null or the read throws
        // SecurityException. A SecurityException is logged and rethrown.
        if(uri != null) {
            ContentResolver contentResolver = context.getContentResolver();

            try (outputStream; InputStream inputStream = contentResolver.openInputStream(uri)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. Data moves in 1 KB
                // chunks.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
            } catch (SecurityException se) {
                se.printStackTrace();
                FirebaseCrashlytics.getInstance().log("copysubU-" + uri);
                throw se;
            }
        }

        if(outputStream != null) {
            outputStream.flush();
            outputStream.close();
        }

    }

    /**
     * Returns the file with the given name inside the parent directory.
     *
     * @param parent The parent directory
     * @param child  The file name
     * @return The resolved file
     */
    private static File resolveFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Disables click events temporarily for a given view.
     *
     * @param view The view on which to disable click events temporarily.
     */
    public static void disableClickTemporarily(final View view) {
        view.setEnabled(true);
        view.setEnabled(false);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Hides the soft keyboard shown for the view's window.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Converts density-independent pixels (dp) to pixels (px) based on the device's
     * logical density.
     *
     * @param context The context from which to retrieve the resources.
     * @param dp      The value in dp to convert.
     * @return The corresponding value in pixels.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    /**
     * Returns the statuses folder in the app's private storage.
     *
     * @param context The context.
     * @return The File representing the statuses folder.
     */
    private static File getStatusFolder(Context context) {
        File mediaStorageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mediaStorageDir = context.getExternalFilesDir(null);
            if (mediaStorageDir == null) {
                return null;
            }
        } else {
            mediaStorageDir = context.getFilesDir();
            if (mediaStorageDir == null) {
                return null;
            }
        }

        String localMediaPath = mediaStorageDir.getAbsolutePath() + File.separator + "Statues";

        return new File(localMediaPath);
    }

    /**
     * Returns the number of days between two dates.
     */
    public static int daysBetween(Date d1, Date d2) {
        if (d1 == null || d2 == null) return 0;
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns the duration of a media file represented by the given Uri.
     *
     * @param context The context.
     * @param mediaUri The Uri of the media file.
     * @return The duration of the media file in milliseconds.
     */
    public static int getMediaDuration(Context context, Uri mediaUri) {
        MediaPlayer mp = MediaPlayer.create(context, mediaUri);
        if (mp == null) return 0;
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    /**
     * Returns the duration in milliseconds, or 0 on any failure. That includes a file with no
     * duration metadata, because parseLong throws on null.
     */
    public static long getVideoDuration(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long videoDuration = Long.parseLong(duration);
            retriever.release();
            return videoDuration;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the text after the last "/". For example, "/a/b.mp4" gives "b.mp4", a path ending in
     * "/" gives "", and a string without "/" is returned whole.
     */
    public static String getFileName(String filePath) {
        int lastSlashIndex = filePath.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            return filePath.substring(lastSlashIndex + 1);
        } else {
            return filePath; // If no "/" found, return the whole string as the file name
        }
    }

    /**
     * Looks up the media row by its file path. If several rows match, the last one wins. The
     * collection is chosen from the path's extension through FileChecks, and the result is null
     * when nothing matches or the query returns no cursor.
     */
    public static Uri findMediaUri(String mediaPath, Context context) {
        // Get a ContentResolver instance
        ContentResolver contentResolver = context.getContentResolver();

        // Query the MediaStore to find the ID of the image based on its file path
        Uri queryUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.MediaColumns._ID};
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[]{mediaPath};

        Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

        Uri mediaUri = null;
        // Check if the query returned a valid result
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Get the ID of the image and append it to the content:/// URI
                long id;
                Uri cUri;
                if (FileChecks.isImagePath(mediaPath)) {
                    id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                    cUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                } else if (FileChecks.isAudioPath(mediaPath)) {
                    id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                    cUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                } else {
                    id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                    cUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                }

                mediaUri = ContentUris.withAppendedId(cUri, id);
            }
            cursor.close();
        }
        return mediaUri;
    }

    /**
     * Units are powers of 1024, shown to two decimals in the default locale, so the separator may
     * be a comma. For example, 1536 gives "1.50 KB". Negative sizes fall into the first branch,
     * e.g. "-5 Bytes", so the final empty string is never reached.
     */
    public static String formatFileSize(long fileSizeInBytes) {
        // Define the size units and thresholds
        final long KB = 1024;
        final long MB = KB * 1024;
        final long GB = MB * 1024;
        final long TB = GB * 1024;

        // Calculate the file size in the appropriate unit
        double size;
        if (fileSizeInBytes < KB) {
            return fileSizeInBytes + " Bytes";
        } else if (fileSizeInBytes >= KB && fileSizeInBytes < MB) {
            size = (double) fileSizeInBytes / KB; // Calculate in KB
            return String.format("%.2f", size) + " KB";
        } else if (fileSizeInBytes >= MB && fileSizeInBytes < GB) {
            size = (double) fileSizeInBytes / MB; // Calculate in MB
            return String.format("%.2f",size) + " MB";
        } else if (fileSizeInBytes >= GB && fileSizeInBytes < TB) {
            size = (double) fileSizeInBytes / GB; // Calculate in GB
            return String.format("%.2f",size) + " GB";
        } else if (fileSizeInBytes >= TB) {
            size = (double) fileSizeInBytes / TB; // Calculate in TB
            return String.format("%.2f",size) + " TB";
        }

        return "";
    }

    /**
     * Every branch returns a path ending in "/", which hasPersistedPermission needs for a match
     * once syncStatuses strips the storage root. An unknown or empty name, which is the preference
     * default, falls back to the first path. The "/storage/..." branches are not under the
     * external storage root, so the strip in syncStatuses leaves them whole.
     */
    public static String getStatusPath(String folderName ) {
        String statusPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        if (folderName.equals(AppConstants.whatsAppFolderName)) {
            statusPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.whatsAppAltFolderName)) {
            statusPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.waBusinessFolderName)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/WhatsApp Business/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.waBusinessLowerFolderName)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.gbWhatsAppFolderName)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/GBWhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.parallelLiteFolderName)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.parallelLiteAltFolderName)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/parallel_intl/0/WhatsApp/Media/.Statuses/";
        }  else if (folderName.equals(AppConstants.dualWhatsAppTitleFolder)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DualApp/WhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.dualWhatsAppFolderName)) {
            statusPath = "/storage/emulated/999/WhatsApp/Media/.Statuses/";
        }else if (folderName.equals(AppConstants.dualWhatsAppMixedFolder)) {
            statusPath = "/storage/ace-999/WhatsApp/Media/.Statuses/";
        } else if (folderName.equals(AppConstants.dualWhatsAppLowerFolder)) {
            statusPath = "/storage/ace-999/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        }else if (folderName.equals(AppConstants.dualWhatsAppOddFolder)) {
            statusPath =  Environment.getExternalStorageDirectory().getAbsolutePath(
            )+ "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        }
        return statusPath;
    }

    /**
     * Each escape pair is one UTF-16 surrogate pair, so it is a single character placed before and
     * after the first string.
     */
    public static String getPromoText(Context context) {
        return "\ud83d\udc47" + context.getString(R.string.save_status_prom) + "\ud83d\udc47\n"
                + context.getString(R.string.share_link);
    }

    /**
     * Splits milliseconds into minutes and zero-padded seconds. For example, 125,400 ms gives
     * ("2", "05"). Minutes are not padded and not capped at 59.
     */
    public static Pair<String, String> formatDuration(int duration) {
        int minutes = (duration / 1000) / 60;
        int seconds = (duration / 1000) % 60;

        String minutesString = String.valueOf(minutes);
        String secondsString = String.valueOf(seconds);

        if (seconds < 10) {
            secondsString = "0" + secondsString;
        }

        return Pair.create(minutesString, secondsString);
    }

    /**
     * From Android 13 onward all three media permissions are required. Below that, the
     * read-storage permission alone is enough.
     */
    private static boolean hasStoragePermission(Context context) {
        if(context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int imagePermission = context.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int videoPermission = context.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            int audioPermission = context.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
            return imagePermission == PackageManager.PERMISSION_GRANTED &&
                    videoPermission == PackageManager.PERMISSION_GRANTED &&
                    audioPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            int permission = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            return permission == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Counts direct children only. A subdirectory counts as one entry and adds its own length, not
     * its contents. An empty or unreadable folder gives (0, 0).
     */
    public static Pair<Long, Integer> getFolderSizeAndCount(File folder) {
        long totalSize = 0;
        int totalFiles = 0;

        Pair<Long, Integer> result = Pair.create(totalSize,totalFiles);
        // Iterate over all files in the folder
        File[] files = folder.listFiles();
        if (files != null && files.length>0) {
            for (File file : files) {
                totalSize += file.length();
                totalFiles++;
                result = Pair.create(totalSize,totalFiles);
            }
        }

        return result;
    }
    /**
     * Direct child directories only. Returns an empty list when the folder cannot be listed.
     */
    public static ArrayList<File> listSubDirectories(File directory) {
        ArrayList<File> subfolderList = new ArrayList<>();
        File[] files = directory.listFiles();

        if (files != null && files.length>0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    subfolderList.add(file);
                }
            }
        }

        return subfolderList;
    }

    /**
     * Closes each stream given that is not null, the rest even when one fails to close; a failure
     * to close is printed.
     */
    public static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every file below the folder, at any depth; folders themselves are not listed. A folder that
     * cannot be listed adds nothing.
     */
    public static ArrayList<File> getAllFiles(File folder) {
        ArrayList<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(getAllFiles(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    /**
     * Converts a storage-relative path into an encoded tree URI on the primary volume. For
     * example, "/Foo/Media/.Statuses/" splits into "", "Foo", "Media" and ".Statuses" (Java drops
     * the trailing empty part). The loop yields "primary%3A%2FFoo%2FMedia%2F.Statuses", and the
     * replace below turns "%3A%2F" into "%3A", giving "primary%3AFoo%2FMedia%2F.Statuses". A path
     * without a leading slash gives the same result without needing the replace.
     */
    public static String encodeToTreeUri(String filePath) {
        String[] parts = filePath.split("/");
        String uriString = "content://com.android.externalstorage.documents/tree/primary%3A";
        for (int i = 0; i < parts.length; i++) {
            if (i == 0) {
                uriString += parts[i];
            } else {
                uriString += "%2F" + parts[i];
            }
        }

        uriString = uriString.replaceAll("%3A%2F", "%3A");
        return uriString;
    }
}
