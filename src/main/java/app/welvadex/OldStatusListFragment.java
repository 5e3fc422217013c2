/*
 * Lists status files from an app-private "Statues" folder in a three-column grid, filtered by the
 * INDEX argument (0 images, 1 videos, anything else audio) and ordered newest first. A tap opens
 * the media viewer or the audio player, while a long press starts a contextual action mode in
 * which taps toggle positions in selectedPositions. The action menu copies the selection to the
 * save folder (audio goes to a Downloads subfolder), deletes it after a confirm dialog, or shares
 * it. The click handlers, the action-mode callback and the background tasks share
 * selectedPositions, inSelectionMode, the static selectionActionMode and adapter.items. Every
 * reload goes through LoadFilesTask, which ends any action mode first. The host activity is stored
 * in onAttach, cleared in onDetach and restored in onResume from MyStatusApp.currentActivity.
 */
package app.welvadex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Environment.getExternalStorageState;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvotec.businesswhatsapp.Activity.ActivityShowMedia;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.BackgroundTask;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;
import com.zenvotec.businesswhatsapp.util.WrapGridLayoutManager;
import app.listener.ItemClickListener;
import app.pager.OldStatusAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OldStatusListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemClickListener {
    /**
     * Permission set for the media-permission launcher, assigned in onCreateView only on API 33
     * and above; the download action uses it only on that branch.
     */
    private String[] mediaPermissions;
    /**
     * Static, so it is shared by every instance of this fragment; it is non-null only while a
     * selection action mode is open, and onDestroyActionMode resets it to null.
     */
    public static ActionMode selectionActionMode;
    /**
     * Backing list handed to each new adapter; LoadFilesTask.onPostExecute merges fresh results
     * into it, and onRefresh replaces it with an empty list so that every file counts as new.
     */
    private List<Object> items;
    private RecyclerView recyclerView;
    private OldStatusAdapter adapter;
    private FirebaseAnalytics analytics;
    /**
     * Read from the INDEX argument; LoadFilesTask keeps images for 0, videos for 1 and audio for
     * any other value.
     */
    private int index = 0;
    private ProgressBar progressBar;
    /**
     * Key of the chosen app, read from the SELECTED_WP preference (empty string by default);
     * isSavedFile uses it to find that app's status folder.
     */
    private String selectedWp;
    private RelativeLayout noDataLayout;
    private String statusDirPath;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Adapter positions of the selected rows; null until the first long press, which is why
     * onRefresh checks for null before reading its size.
     */
    private List<Integer> selectedPositions;
    private boolean inSelectionMode = false;
    /**
     * Only rows whose adapter view type equals this value react to taps and long presses; rows of
     * type 4 span the whole grid row.
     */
    private int viewType = 0;

    /**
     * Drives the contextual menu shown during selection; whichever way the mode ends,
     * onDestroyActionMode clears the selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_old_items, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on this pass.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<Uri> imagesVideosUri = new ArrayList<>();
            switch (item.getItemId()) {
                case R.id.mItemDownload:
                    // If the fragment is detached the click is consumed and nothing is copied.
                    if (activity == null) {
                        return true;
                    }
                    // API 33 and above needs the three read-media permissions; older releases
                    // check write access to external storage instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (hasMediaPermissions()) {
                            // Copies every selected row off the main thread, then reports the
                            // result from onPostExecute.
                            BackgroundTask task = new BackgroundTask() {
                                // Set when a copy fails: the end then shows the retry toast.
                                private boolean failed;

                                @Override
                                public void onPreExecute() {

                                }

                                @Override
                                public void doInBackground() {
                                    for (int i = 0; i < selectedPositions.size(); i++) {
                                        int pos = selectedPositions.get(i);
                                        // Positions at or past the end of the list are skipped,
                                        // for example when the list became shorter after a reload.
                                        if (pos < adapter.items.size()) {
                                            Object selected = adapter.items.get(pos);
                                            // File rows are copied by channel under their own
                                            // name; Uri rows are streamed to a new file named with
                                            // a timestamp.
                                            if (selected instanceof File) {
                                                File file = (File) selected;
                                                try {
                                                    copyFileToGallery(file);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    failed = true;
                                                }
                                            } else if (selected instanceof Uri) {
                                                try {
                                                    copyUriToFile((Uri) selected);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    failed = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onPostExecute() {
                                    // Finishing the mode fires onDestroyActionMode, which empties
                                    // the selection and rebinds the grid.
                                    if (selectionActionMode != null) {
                                        selectionActionMode.finish();
                                    }
                                    if (failed) {
                                        // If even one copy threw an IOException, only the retry
                                        // toast is shown and the success dialog is skipped.
                                        Toast.makeText(activity, activity.getString(R.string.retry), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                                    StatusFileUtil.showDownloadSuccessDialog(activity);
                                }
                            };
                            task.execute();
                            // The click is logged as soon as the task starts, not after the copies
                            // finish.
                            Bundle bundle = new Bundle();
                            bundle.putString("Click", "7 Days OldStatusListFragment Download Btn");
                            analytics.logEvent("Button", bundle);
                        } else {
                            // No copy happens here; the launcher callback registered in
                            // onCreateView runs the copy once every permission is granted.
                            permissionLauncher.launch(mediaPermissions);
                            return true;
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The request goes through the activity with code 202, and this branch
                            // itself starts no copy, so the download needs another tap after
                            // access is granted.
                            ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, 202);
                        } else {
                            // Same copy task as the API 33 branch, including the failure flag and
                            // the result toast.
                            BackgroundTask task = new BackgroundTask() {
                                // Set when a copy fails: the end then shows the retry toast.
                                private boolean failed;

                                @Override
                                public void onPreExecute() {

                                }

                                @Override
                                public void doInBackground() {
                                    for (int i = 0; i < selectedPositions.size(); i++) {
                                        int pos = selectedPositions.get(i);
                                        if (pos < adapter.items.size()) {
                                            Object selected = adapter.items.get(pos);
                                            if (selected instanceof File) {
                                                File file = (File) selected;
                                                try {
                                                    copyFileToGallery(file);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    failed = true;
                                                }
                                            } else if (selected instanceof Uri) {
                                                try {
                                                    copyUriToFile((Uri) selected);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    failed = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onPostExecute() {
                                    if (selectionActionMode != null) {
                                        selectionActionMode.finish();
                                    }
                                    if (failed) {
                                        Toast.makeText(activity, activity.getString(R.string.retry), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                                    StatusFileUtil.showDownloadSuccessDialog(activity);
                                }
                            };
                            task.execute();
                            Bundle bundle = new Bundle();
                            bundle.putString("Click", "7 Days OldStatusListFragment Download Btn");
                            analytics.logEvent("Button", bundle);
                            return true;
                        }
                    }
                    return true;

                case R.id.mItemDelete:
                    // The click is logged before the dialog opens, so cancelled deletions are
                    // counted as well.
                    Bundle bundle = new Bundle();
                    bundle.putString("Click", "7 Days OldStatusListFragment Delete Btn");
                    analytics.logEvent("Button", bundle);
                    // The dialog opens only while the activity is not finishing; the deleting
                    // itself happens in the dialog's confirm handler.
                    if (!activity.isFinishing()) {
                        showDeleteDialog(activity);
                    }
                    break;

                case R.id.mItemShare:
                    // Builds shareable URIs: File rows go through FileProvider with this app's
                    // authority, Uri rows pass unchanged, and any other row type is left out.
                    ArrayList<Uri> imgVidUris = new ArrayList<>();
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        int pos = selectedPositions.get(i);
                        if (pos < adapter.items.size()) {
                            Object selected = adapter.items.get(pos);
                            Uri uri;
                            if (selected instanceof File) {
                                File file = (File) selected;
                                uri = FileProvider.getUriForFile(activity, "com.zenvotec.businesswhatsapp.provider", file);
                            } else if (selected instanceof Uri) {
                                uri = (Uri) selected;
                            } else {
                                continue;
                            }
                            imgVidUris.add(uri);
                        }
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Files.");
                    if (activity != null) {
                        // AppConstants.shareMessage is used as the share text when it is non-empty.
                        // Otherwise the promo text is used.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ? (StatusFileUtil.getPromoText(activity)) : AppConstants.shareMessage);
                    }
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imgVidUris);
                    // Gives the receiving app read access to the FileProvider URIs it is handed.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (activity != null) {
                        activity.startActivity(shareIntent);
                    }
                    // The selection ends right after the share sheet is launched.
                    if (selectionActionMode != null) {
                        selectionActionMode.finish();
                    }
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("Click", "7 Days OldStatusListFragment Share Btn");
                    analytics.logEvent("Button", bundle1);
                    return true;

                default:
                    break;
            }
            // Unhandled items return false. The delete case also reaches this line, so the action
            // mode stays open until the dialog's confirm handler finishes it.
            return false;
        }

        // Runs whenever the mode ends, whether by the back button, an empty selection, a finished
        // task or a reload, and puts the fragment back in normal tap mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionActionMode = null;
            inSelectionMode = false;
            selectedPositions = new ArrayList<>();
            // Gives the adapter the empty list and rebinds every row so no selection overlay stays
            // visible.
            refreshSelectionState();
        }
    };
    /**
     * Host activity; set in onAttach, null after onDetach and filled again in onResume, which is
     * why several callbacks check it for null.
     */
    private AppCompatActivity activity;

    /**
     * True when a file with the same name already exists in the status folder of the selected app.
     * Example: "abc.jpg" is hidden from the image and video tabs if statusPath/abc.jpg exists; the
     * audio tab does not use this check.
     */
    private boolean isSavedFile(File file) {
        String statusPath = StatusFileUtil.getStatusPath(selectedWp);
        File path = new File(statusPath, file.getName());
        return path.exists();
    }

    /**
     * Uses the app's external files directory while external storage is mounted and the internal
     * files directory otherwise, each with a "Statues" subfolder. The folder is not created here;
     * when it is missing, LoadFilesTask returns an empty list.
     */
    private static File getStatusDir(Context context) {
        String savePath;
        if (MEDIA_MOUNTED.equals(getExternalStorageState())) {
            savePath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "Statues";
            return new File(savePath);
        } else {
            savePath = context.getFilesDir().getAbsolutePath() + File.separator + "Statues";
            return new File(savePath);
        }
    }

    /**
     * True only when images, video and audio read access are all granted; a single denial sends
     * the download action to the permission launcher.
     */
    private boolean hasMediaPermissions() {
        int readPermission = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
        int videoPermission = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
        int audioPermission = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);

        return readPermission == PackageManager.PERMISSION_GRANTED &&
                videoPermission == PackageManager.PERMISSION_GRANTED &&
                audioPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the viewer with the full path list and the start index, plus the tapped item's own
     * path (absolute path for a File, URI path for a Uri) and IS_OLDER set to true.
     */
    private void openMediaViewer(ArrayList<String> pathList, int position, Object item, View view) {
        Intent intent = new Intent(activity, ActivityShowMedia.class);
        intent.putStringArrayListExtra("FILES_LIST", pathList);
        intent.putExtra("POSITION", position);
        if (item instanceof File) {
            File file = (File) item;
            intent.putExtra("path", file.getAbsolutePath());
        } else if (item instanceof Uri) {
            Uri uri = (Uri) item;
            intent.putExtra("path", uri.getPath());
        }
        intent.putExtra("IS_OLDER", true);

        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "statusTr");
        startActivity(intent);
    }

    /**
     * Dropping the reference stops callbacks that check activity for null from touching a detached
     * host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only fills a missing reference, so an activity set by onAttach is kept.
        if (activity == null) {
            activity = MyStatusApp.currentActivity;
        }
    }

    /**
     * Ignores taps on out-of-range positions and on rows of another view type. In selection mode a
     * tap toggles the row; otherwise it opens the item by its type and file kind.
     */
    @Override
    public void onItemClick(View v, int pos) {
        if (adapter.items.size() > 0 && pos < adapter.items.size() && pos >= 0) {
            if (adapter.getItemViewType(pos) == viewType) {
                if (inSelectionMode) {
                    toggleSelection(pos, v);
                    if (selectedPositions.size() == 0) {
                        // Deselecting the last row ends the mode, and onDestroyActionMode then
                        // resets the selection state.
                        selectionActionMode.finish();
                    }
                } else {
                    Object clicked = adapter.items.get(pos);
                    if (clicked instanceof File) {
                        // Viewer list made of the absolute paths of File rows only, so the start
                        // index below is a place in this list and not an adapter position.
                        ArrayList<String> pathList = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            Object item = items.get(i);
                            if (item instanceof File) {
                                File itemFile = (File) item;
                                pathList.add(itemFile.getAbsolutePath());
                            }
                        }
                        File file = (File) clicked;
                        // Audio files go to the audio player and return early, so the media viewer
                        // is used only for other File rows.
                        if (FileChecks.isAudioFile(file)) {
                            try {
                                // The audio player gets the paths of every File item in the list,
                                // with the clicked file's index in that list as the start index.
                                ArrayList<String> audios = new ArrayList<>();
                                for (int i = 0; i < items.size(); i++) {
                                    Object item = items.get(i);
                                    if (item instanceof File) {
                                        File itemFile = (File) item;
                                        audios.add(itemFile.getAbsolutePath());
                                    }
                                }
                                Intent intent = new Intent(getActivity(), AudioPlayerCustomActivity.class);
                                intent.putStringArrayListExtra("FILES_LIST", audios);
                                intent.putExtra("IS_URI", false);
                                // Start index is the clicked path's place among the File rows;
                                // e.g. for rows [a.mp3, b.mp3, c.mp3] a tap on b gives 1.
                                intent.putExtra("POSITION", audios.indexOf(file.getAbsolutePath()));
                                intent.putExtra("IS_OLDER", true);
                                intent.putExtra("IS_FROM_DOWNLOAD", false);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // If the path list has duplicates, indexOf picks the first match.
                        openMediaViewer(pathList, pathList.indexOf(file.getAbsolutePath()), clicked, v);
                    } else if (clicked instanceof Uri) {
                        // For Uri rows the list holds the URI paths of Uri rows, but the adapter
                        // position is passed unchanged as the start index.
                        ArrayList<String> pathList = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            Object item = items.get(i);
                            if (item instanceof Uri) {
                                pathList.add(((Uri) item).getPath());
                            }
                        }
                        Uri uriObj = (Uri) clicked;
                        // Image and video paths open the viewer; any other Uri is sent to the
                        // audio player as a one-item list with IS_URI true and start index 0.
                        if (FileChecks.isImagePath(uriObj.getPath()) || FileChecks.isVideoPath(uriObj.getPath())) {
                            openMediaViewer(pathList, pos, uriObj, v);
                        } else {
                            try {
                                ArrayList<String> audios = new ArrayList<>();
                                audios.add(uriObj.getPath());
                                Intent intent = new Intent(getActivity(), AudioPlayerCustomActivity.class);
                                intent.putStringArrayListExtra("FILES_LIST", audios);
                                intent.putExtra("IS_URI", true);
                                intent.putExtra("POSITION", 0);
                                intent.putExtra("IS_OLDER", true);
                                intent.putExtra("IS_FROM_DOWNLOAD", false);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first long press starts selection mode with a new empty list and starts an action mode
     * if none is stored; every long press then toggles the pressed row.
     */
    @Override
    public void onItemLongClick(View v, int pos) {
        if (adapter.items.size() > 0 && pos < adapter.items.size()) {
            if (adapter.getItemViewType(pos) == viewType) {
                if (!inSelectionMode) {
                    selectedPositions = new ArrayList<>();
                    inSelectionMode = true;

                    // Because the field is static, an action mode another instance has left open
                    // is reused instead of starting a second one.
                    if (selectionActionMode == null) {
                        selectionActionMode = activity.startActionMode(actionModeCallback);
                    }
                }
                toggleSelection(pos, v);
            }
        }
    }

    /**
     * Reloads only while nothing is selected; with a pending selection it just stops the spinner
     * so the selected positions keep pointing at the same rows.
     */
    @Override
    public void onRefresh() {
        if (this.selectedPositions == null || this.selectedPositions.size() <= 0) {
            // An empty list makes the merge in LoadFilesTask.onPostExecute treat every file found
            // as new.
            items = new ArrayList<>();
            new LoadFilesTask().execute();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an AppCompatActivity host is stored; any other context leaves the field as it was.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    /**
     * With an action mode open it adds or removes the position, shows or hides the row's
     * mViewSelection overlay, and sets the title to the count (selecting 2 and 5 gives "2", an
     * empty selection gives ""). The adapter always receives the current list, even without a
     * mode.
     */
    public void toggleSelection(int position, View rootView) {
        if (selectionActionMode != null) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(Integer.valueOf(position));
                rootView.findViewById(R.id.mViewSelection).setVisibility(View.GONE);
            } else {
                selectedPositions.add(position);
                rootView.findViewById(R.id.mViewSelection).setVisibility(View.VISIBLE);
            }
            String str = "";
            if (selectedPositions.size() > 0) {
                str = "" + selectedPositions.size();
            }
            selectionActionMode.setTitle(str);
        }
        adapter.selectedPositions = selectedPositions;
    }

    /**
     * Gives the adapter the current list and rebinds every row so the overlays match it.
     */
    public void refreshSelectionState() {
        adapter.selectedPositions = selectedPositions;
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the media scanner to index the new file so galleries and players can list it; no MIME
     * types and no completion callback are passed.
     */
    public void scanMediaFile(File file) {
        String[] filePaths = new String[]{file.getAbsolutePath()};
        MediaScannerConnection.scanFile(activity, filePaths, null, null);
    }

    /**
     * Copies a content Uri only when UriPermissions reports access; otherwise it returns quietly
     * and nothing is written. The name is the current time in milliseconds with an extension
     * picked from the path: video becomes .mp4 and image .jpg, both in
     * AppConstants.saveFolderPath, while audio becomes .mp3 in Downloads under the fold_name
     * folder.
     */
    public void copyUriToFile(Uri sourceUri) throws IOException {
        if (uriaccess.UriPermissions.of(activity, sourceUri).isGranted()) {
            File destFolder = new File(AppConstants.saveFolderPath);
            String fileName = "";
            if (FileChecks.isVideoPath(sourceUri.getPath())) {
                fileName = String.format(Locale.getDefault(), "%d.mp4", System.currentTimeMillis());
            } else if (FileChecks.isImagePath(sourceUri.getPath())) {
                fileName = String.format(Locale.getDefault(), "%d.jpg", System.currentTimeMillis());
            } else if (FileChecks.isAudioPath(sourceUri.getPath())) {
                destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.fold_name));
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                fileName = String.format(Locale.getDefault(), "%d.mp3", System.currentTimeMillis());
            }

            File destFile = new File(destFolder, fileName);
            // Creates any missing parent folders so the FileOutputStream below can open the
            // target.
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }

            // Copies in 1024-byte chunks until read returns zero or -1.
            FileOutputStream outputStream = new FileOutputStream(destFile);
            InputStream inputStream = MyStatusApp.getInstance().getApplicationContext().getContentResolver().openInputStream(sourceUri);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
            // The new file is scanned only after the streams are closed and the copy is complete.
            scanMediaFile(destFile);
        }
    }

    /**
     * Copies a file under its own name: audio goes to Downloads under the fold_name folder,
     * everything else to AppConstants.saveFolderPath. A file that already has that name is
     * overwritten, since FileOutputStream truncates it.
     */
    public void copyFileToGallery(File file) throws IOException {
        String fileName = file.getName();
        File destinationDir;
        if (FileChecks.isAudioFile(file)) {
            destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.fold_name));
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
        } else {
            destinationDir = new File(AppConstants.saveFolderPath);
        }

        File destinationFile = new File(destinationDir, fileName);
        if (!destinationFile.getParentFile().exists()) {
            destinationFile.getParentFile().mkdirs();
        }

        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }

        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        // transferFrom copies the whole source, from position 0 for sourceChannel.size() bytes.
        try {
            sourceChannel = new FileInputStream(file).getChannel();
            destinationChannel = new FileOutputStream(destinationFile).getChannel();
            destinationChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
        } catch (Throwable t) {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destinationChannel != null) {
                destinationChannel.close();
            }
            throw t;
        }
        // On success the channels are closed before scanning, so the scanner reads the finished
        // file.
        sourceChannel.close();
        destinationChannel.close();
        scanMediaFile(destinationFile);
    }

    /**
     * Confirm dialog based on the general layout, with the top image hidden and yes and no
     * buttons; it can be cancelled by tapping outside or pressing back.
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
        ((TextView) dialog.findViewById(R.id.mTvCancel)).setText(context.getResources().getString(R.string.no));
        ((TextView) dialog.findViewById(R.id.mTvOk)).setText(context.getResources().getString(R.string.yes));

        // Confirming dismisses the dialog, deletes the selected File rows, reloads the list and
        // ends the selection.
        dialog.findViewById(R.id.mTvOk).setOnClickListener(v -> {
            StatusFileUtil.playBounceAnimation(activity, v);
            StatusFileUtil.disableClickTemporarily(v);
            dialog.dismiss();

            // Highest position first, so removing a row does not shift the rows still to be removed.
            Collections.sort(selectedPositions, Collections.reverseOrder());
            for (int i = 0; i < selectedPositions.size(); i++) {
                // Positions past the end of the list are skipped, so a list that shrank meanwhile
                // does not cause an out-of-range removal.
                if (selectedPositions.get(i) < adapter.items.size()) {
                    int pos = selectedPositions.get(i);
                    if (pos < adapter.items.size()) {
                        Object selected = adapter.items.get(pos);
                        // Only File rows are deleted from disk and removed from the list; selected
                        // Uri rows are left as they are.
                        if (selected instanceof File) {
                            File file = (File) selected;
                            file.delete();
                            adapter.items.remove(pos);
                        }
                    }
                }
            }
            // The selection is cleared before the reload. LoadFilesTask.onPreExecute also ends the
            // action mode, so the finish call below only runs if the mode is still open.
            selectedPositions = new ArrayList<>();
            new LoadFilesTask().execute();
            if (selectionActionMode != null) {
                selectionActionMode.finish();
            }

            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getString(R.string.img_vid_deleted), Toast.LENGTH_SHORT).show();
            }
        });

        // Cancelling only closes the dialog; the selection and the action mode remain.
        dialog.findViewById(R.id.mTvCancel).setOnClickListener(v -> {
            StatusFileUtil.playBounceAnimation(activity, v);
            StatusFileUtil.disableClickTemporarily(v);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        dialog.show();
    }

    /**
     * Needs arguments that hold INDEX. Sets up the grid and swipe refresh, logs the page view,
     * registers the permission launcher, reads the selected app, and starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_old_status_list, container, false);

        index = getArguments().getInt("INDEX");

        progressBar = (ProgressBar) view.findViewById(R.id.mProgressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.mRvStatus);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.mRlNoData);
        // Three columns; the span lookup below lets view type 4 take all three.
        WrapGridLayoutManager gridLayoutManager = new WrapGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // With motion-event splitting off, two fingers cannot press two grid items at the same
        // time.
        recyclerView.setMotionEventSplittingEnabled(false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 4 spans all three columns
                if (adapter.getItemViewType(position) == 4) {
                    return 3;
                }
                return 1;
            }
        });

        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("PageView", "7 Days OldStatusListFragment Screen");
        analytics.logEvent("Details", bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Read access to images, video and audio; hasMediaPermissions checks the same three.
            mediaPermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }
        // Registered during view creation because an ActivityResult launcher has to be registered
        // before the fragment reaches the started state.
        permissionLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Every permission in the result must be granted; an empty result counts
                        // as granted.
                        boolean isGranted = true;
                        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            if (!entry.getValue()) {
                                isGranted = false;
                            }
                        }

                        if (isGranted) {
                            // Same copy loop as the download action, but it keeps no failure flag
                            // and shows no toast; it only ends the action mode when done.
                            BackgroundTask task = new BackgroundTask() {
                                @Override
                                public void onPreExecute() {

                                }

                                @Override
                                public void doInBackground() {
                                    for (int i = 0; i < selectedPositions.size(); i++) {
                                        int pos = selectedPositions.get(i);
                                        if (pos < adapter.items.size()) {
                                            Object selected = adapter.items.get(pos);
                                            if (selected instanceof File) {
                                                File file = (File) selected;
                                                try {
                                                    copyFileToGallery(file);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (selected instanceof Uri) {
                                                try {
                                                    copyUriToFile((Uri) selected);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onPostExecute() {
                                    if (selectionActionMode != null) {
                                        selectionActionMode.finish();
                                    }
                                }
                            };
                            task.execute();
                            Bundle bundle = new Bundle();
                            bundle.putString("Click", "7 Days OldStatusListFragment Download Btn");
                            analytics.logEvent("Button", bundle);
                        } else {
                            // On denial a toast asks for access and the app's system settings page
                            // opens so the user can grant it there.
                            Toast.makeText(activity, getString(R.string.allow_perm), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                }
        );

        selectedWp = PreferenceHelper.getInstance(activity).getString("SELECTED_WP", "");
        {
            items = new ArrayList<>();
            // The folder path is worked out once here, and every later LoadFilesTask reads this
            // value.
            statusDirPath = getStatusDir(activity).getAbsolutePath();
            new LoadFilesTask().execute();
        }

        return view;
    }

    /**
     * Lists and sorts the status folder in the background, then merges the result into items on
     * the main thread and sets a new adapter.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, List<File>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any open selection is ended first, because the reload can change which file sits at
            // each selected position.
            if (selectionActionMode != null) {
                selectionActionMode.finish();
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<File> doInBackground(Void... params) {
            List<File> statusFiles = new ArrayList<>();
            File statusDir = new File(statusDirPath);
            final HashMap<File, Long> lastModifiedMap = new HashMap<>();
            // If the path is not a directory the list stays empty and onPostExecute shows the
            // no-data layout.
            if (statusDir.isDirectory()) {
                File[] files = statusDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The .nomedia marker file is never listed.
                        if (!file.getAbsolutePath().endsWith(".nomedia")) {
                            // Tab 0 keeps images and tab 1 keeps videos, both leaving out names
                            // already in the selected app's status folder; any other index keeps
                            // every audio file.
                            if (index == 0) {
                                if (!isSavedFile(file) && FileChecks.isImageFile(file)) {
                                    lastModifiedMap.put(file, file.lastModified());
                                    statusFiles.add(file);
                                }
                            } else if (index == 1) {
                                if (!isSavedFile(file) && FileChecks.isVideoFile(file)) {
                                    lastModifiedMap.put(file, file.lastModified());
                                    statusFiles.add(file);
                                }
                            } else {
                                if (FileChecks.isAudioFile(file)) {
                                    lastModifiedMap.put(file, file.lastModified());
                                    statusFiles.add(file);
                                }
                            }
                        }
                    }
                }

                // Sorts newest first by times cached in lastModifiedMap, so each file's time is
                // read once and stays the same during the sort. If a lookup fails, the pair
                // compares as equal.
                Comparator<File> comparator = new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        int val = 0;
                        if (file1 != null && file2 != null) {
                            try {
                                // For example, a modified at 200 and b at 100 give comp > 0, so
                                // compare returns -1 and a comes first.
                                final int comp = lastModifiedMap.get(file1).compareTo(lastModifiedMap.get(file2));
                                if (comp > 0) {
                                    val = -1;
                                } else if (comp < 0) {
                                    val = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return val;
                    }
                };
                // If the sort throws IllegalArgumentException, the message is stored as a
                // Crashlytics custom key and the list is returned in whatever order the sort left
                // it.
                try {
                    Collections.sort(statusFiles, comparator);
                } catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Sorting", "" + e.getMessage());
                    e.printStackTrace();
                }

            }
            return statusFiles;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // When the folder yields nothing, the no-data layout is shown over an emptied list.
            if (files.size() > 0) {
                // Drops rows that are no longer on disk, then puts new files at the front in
                // result order. Example: items [B, C] and files [A, B, D] keep [B], insert A at 0
                // and D at 1, and give [A, D, B].
                items.retainAll(files);

                int addingCount = 0;
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    if (!items.contains(file)) {
                        items.add(addingCount, file);
                        addingCount++;
                    }
                }

                // A new adapter is built on every load, so the selection state the adapter held
                // before is discarded.
                adapter = new OldStatusAdapter(activity, items, OldStatusListFragment.this);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                noDataLayout.setVisibility(View.GONE);
            } else {
                // With no files the list is emptied and shown through a new adapter, and the
                // no-data layout becomes visible.
                items.clear();
                adapter = new OldStatusAdapter(activity, items, OldStatusListFragment.this);
                recyclerView.setAdapter(adapter);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
