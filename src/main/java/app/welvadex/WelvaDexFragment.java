/*
 * Shows saved media files from up to three folders in a three-column grid, newest first, and lets
 * the user select, share or delete them. Loading runs through LoadFilesTask: the permission checks
 * decide whether it may start, its background step lists the files and its main-thread step merges
 * them into the shared items list and creates or updates the DownloadAdapter. Selection state is
 * split across selectionMode, selectedPositions and the static actionMode; a long press sets all
 * three up, taps toggle positions, and ending the action mode resets them. onCreateView must run
 * before any load, because the task's callbacks use the views, items and launcher it sets up.
 */
package app.welvadex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jzvd.Jzvd;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.RecyclerItemClickListener;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;
import com.zenvotec.businesswhatsapp.util.WrapGridLayoutManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import app.pager.DownloadAdapter;

/**
 * Implements OnRefreshListener so the swipe-to-refresh gesture lands in onRefresh and starts a
 * reload.
 */
public class WelvaDexFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private LinearLayout noDataLayout;
    /**
     * True from the first long press until onDestroyActionMode; while it is true, a plain tap
     * toggles selection instead of doing nothing.
     */
    boolean selectionMode = false;
    /**
     * The list the adapter shows; created empty in onCreateView and then edited in place by each
     * onPostExecute, so its object order survives reloads.
     */
    private List<Object> items;
    /**
     * Adapter positions of the selected items, in tap order. It is replaced with a fresh list on
     * entering selection mode, after a delete and when the action mode ends, and toggleSelection
     * and refreshAdapter copy the reference into the adapter.
     */
    private List<Integer> selectedPositions;
    private RecyclerView recyclerView;
    /**
     * Static, so it is shared by every instance of this fragment; null means no action mode is
     * open, and toggleSelection changes nothing while it is null.
     */
    public static ActionMode actionMode;
    private DownloadAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Set in onAttach and onCreateView, restored in onResume and cleared in onDetach, so code that
     * runs after detach sees null here.
     */
    private Activity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled only on Android 13 and later, with the three media read permissions that
     * permissionLauncher asks for.
     */
    private String[] storagePermissions;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private FirebaseAnalytics analytics;

    /**
     * On Android 13+ it launches the multi-permission request and returns true at once, the answer
     * arriving in the launcher callback set in onCreateView. Below that it requests only the
     * missing legacy permissions under code 12 and returns false, or returns true when both are
     * held; for example read granted and write denied requests only WRITE_EXTERNAL_STORAGE.
     */
    private boolean requestStoragePermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(storagePermissions);
        } else {
            // With no activity, both permissions stay PERMISSION_DENIED and get requested.
            int writePermission = PackageManager.PERMISSION_DENIED, readPermission = PackageManager.PERMISSION_DENIED;
            if (activity != null) {
                writePermission = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                readPermission = activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            List<String> permissionToRequest = new ArrayList<>();
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                permissionToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                permissionToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionToRequest.isEmpty()) {
                requestPermissions(
                        permissionToRequest.toArray(new String[permissionToRequest.size()]),
                        12
                );
                return false;
            }
        }
        return true;
    }

    /**
     * A null activity counts as no permission, so no load starts. On Android 13+ one denied media
     * permission out of three is enough to return false; below that only read access is checked,
     * not write.
     */
    private boolean hasStoragePermission() {
        if (activity == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean canWriteToStorage() {
        // Returns true only when the save folder passes canWrite and temp.jpg can then be newly
        // created there. The probe file is deleted again, and an IOException counts as false.
        File testFile = new File(AppConstants.saveFolderPath, "temp.jpg");
        // createNewFile returns false when temp.jpg already exists, so a leftover probe file also
        // makes this return false.
        if (!testFile.getParentFile().canWrite()) return false;
        try {
            if (testFile.createNewFile()) {
                testFile.delete();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Copies files from an unwritable save folder into the Pictures folder and makes that the new save folder.
    private void moveLegacyFiles() {
        // The target is the public Pictures folder plus the fold_name string resource.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                + "/" + activity.getResources().getString(R.string.fold_name);

        String recentPath = AppConstants.saveFolderPath;

        // Copies only when the current save folder fails the write probe and is not already the
        // target; otherwise only the TRANSFER flag below is set.
        if (!canWriteToStorage() && !recentPath.equals(path)) {
            File dir = new File(recentPath);

            if (dir.listFiles() != null) {
                for (File f : dir.listFiles()) {
                    String nameOfFiles = f.getName();
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        File file = new File(recentPath, nameOfFiles);
                        // A name whose canonical path leaves the save folder, for example through
                        // a symbolic link, throws here; the catch below takes it, so that one file
                        // is skipped and the loop goes on.
                        if (file.getCanonicalPath().startsWith(recentPath)) {
                            File mAppDirectory = new File(path);
                            if (!mAppDirectory.exists()) {
                                mAppDirectory.mkdirs();
                            }
                            in = new FileInputStream(recentPath + File.separator + nameOfFiles);
                            out = new FileOutputStream(path + File.separator + nameOfFiles);
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                            in.close();
                            out.flush();
                            out.close();
                        } else {
                            throw new IllegalArgumentException();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path, including a copy that throws part way, so both
                        // streams get closed.
                        StatusFileUtil.closeStreams(in, out);
                    }
                }
            }
            // The save folder switches to the target even when some copies failed, and the new
            // path is stored under storage_chooser_path.
            AppConstants.saveFolderPath = path;
            PreferenceHelper.getInstance(activity).putString("storage_chooser_path", path);
        }
        // Set whether or not a copy ran, so doInBackground does not call this again.
        PreferenceHelper.getInstance(activity).putBoolean("TRANSFER", true);
    }


    /**
     * Clearing activity here is why onResume and doInBackground re-read or null-check it; all Jzvd
     * players are released as the page goes away.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        Jzvd.releaseAllVideos();
    }

    /**
     * Only request code 12 is handled, which is the code requestStoragePermissionIfNeeded uses
     * below Android 13.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 12) {
            AppConstants.isAdDisabled = false;
            // The reload starts before the results are checked, so it runs on denial too.
            new LoadFilesTask().execute();
            // Anything short of every requested permission granted shows the toast and opens the
            // app's settings page.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                Toast.makeText(activity, getString(R.string.allow_perm), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Reloads on every resume while permission is held, so files added or removed elsewhere show
     * up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
            // Falls back to MyStatusApp.currentActivity when activity was cleared, as onDetach does.
            activity = MyStatusApp.currentActivity;
        }
        if (hasStoragePermission()) {
            new LoadFilesTask().execute();
        }
    }

    /**
     * On becoming visible it logs a Details page-view event to Firebase Analytics and either loads
     * or asks for permission; on becoming hidden it stops all video playback.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Bundle bundle = new Bundle();
            bundle.putString("PageView", "WelvaDexFragment");
            analytics.logEvent("Details", bundle);

            if (hasStoragePermission()) {
                new LoadFilesTask().execute();
            } else {
                showPermissionDialog();
            }
        }
        if (!isVisibleToUser)
            Jzvd.releaseAllVideos();
    }

    /**
     * The spinner is turned off again in LoadFilesTask.onPostExecute.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        new LoadFilesTask().execute();
    }


    public Uri getMediaUri(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri rootUri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID};
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String selectionArgs[] = {path};

        Cursor cursor = resolver.query(rootUri, projection, selection, selectionArgs, null);
        Uri uri = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (FileChecks.isImagePath(path)) {
                    long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                    Uri contentUri = MediaStore.Images.Media.getContentUri("external");
                    uri = ContentUris.withAppendedId(contentUri, id);
                } else if (FileChecks.isAudioPath(path)) {
                    long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                    Uri contentUri = MediaStore.Audio.Media.getContentUri("external");
                    uri = ContentUris.withAppendedId(contentUri, id);
                } else {
                    long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                    Uri contentUri = MediaStore.Video.Media.getContentUri("external");
                    uri = ContentUris.withAppendedId(contentUri, id);
                }
            }
            cursor.close();
        }

        return uri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 566: result of the system delete request
        if (requestCode == 566 && resultCode == Activity.RESULT_OK) {
            // A cancelled request, any result other than OK, leaves the list, the selection and
            // the toast untouched.
            selectedPositions = new ArrayList<>();
            new LoadFilesTask().execute();
            Toast.makeText(activity, getString(R.string.img_vid_deleted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only an AppCompatActivity is stored; any other context leaves the field as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    /**
     * onPreExecute shows the progress bar, doInBackground builds the sorted file list and
     * onPostExecute merges it into items. Each caller creates a new instance because an AsyncTask
     * instance can be executed only once.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, List<Object>> {
        List<Object> fileList;

        @Override
        protected List<Object> doInBackground(Void... voids) {
            // Read once: onDetach clears the field on the main thread while this runs.
            final Activity activity = WelvaDexFragment.this.activity;
            // The legacy move runs only with read permission, under scoped storage and while
            // TRANSFER is unset.
            boolean transferred = PreferenceHelper.getInstance(activity).getBoolean("TRANSFER", false);
            if (hasStoragePermission() && FileChecks.isScopedStorage() && !transferred)
                moveLegacyFiles();
            fileList = new ArrayList<>();
            if (activity == null || activity.isFinishing())
                return fileList;

            // Each file's time is read once, so the comparator sorts on fixed values and does no
            // disk reads while comparing.
            final Map<Object, Long> fileModifiedTimes = new HashMap<>();

            // Three sources are listed: the save folder, the fold_name folder at the external
            // storage root, and fold_name inside Downloads. The first two take every non-directory
            // file; the third only files FileChecks reports as supported media.
            File folder = new File(AppConstants.saveFolderPath);
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            fileModifiedTimes.put(file, file.lastModified());
                            fileList.add(file);
                        }
                    }
                }
            }

            File savedFolderPath;
            if (activity != null) {
                String folderPath = new StringBuilder(Environment.getExternalStorageDirectory().toString()).append("/").append(activity.getResources().getString(R.string.fold_name)).toString();
                savedFolderPath = new File(folderPath);
            } else {
                savedFolderPath = new File(new StringBuilder(Environment.getExternalStorageDirectory().toString()).append("/").append("Status Saver for Whatsapp").toString());
            }

            if (savedFolderPath.exists() && savedFolderPath.isDirectory()) {
                File[] files = savedFolderPath.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            fileModifiedTimes.put(file, file.lastModified());
                            fileList.add(file);
                        }
                    }
                }
            }

            // The Downloads subfolder is created if missing, so after the first load it exists
            // even when empty.
            File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getResources().getString(R.string.fold_name));
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            if (downloadsDir.exists() && downloadsDir.isDirectory()) {
                File[] files = downloadsDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory() && FileChecks.isSupportedMedia(file)) {
                            fileModifiedTimes.put(file, file.lastModified());
                            fileList.add(file);
                        }
                    }
                }
            }
            // Newest files first
            if (fileList.size() > 0) {
                Collections.sort(fileList, new Comparator<Object>() {
                    public int compare(Object object1, Object object2) {
                        if (object1 instanceof File && object2 instanceof File) {
                            File file1 = (File) object1;
                            File file2 = (File) object2;

                            // The comparison is reversed so the larger time comes first: times 200
                            // and 100 give a positive compareTo and -1, placing the 200 file
                            // ahead. Equal times, or items that are not both File, return 0, and
                            // Collections.sort is stable, so those keep their listing order.
                            int modifiedTimeComparison = fileModifiedTimes.get(file1).compareTo(fileModifiedTimes.get(file2));
                            if (modifiedTimeComparison > 0) return -1;
                            if (modifiedTimeComparison < 0) return 1;
                        }
                        return 0;
                    }
                });
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(List<Object> fileList) {
            super.onPostExecute(fileList);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            // Drops items that are no longer on disk while keeping the survivors in their current
            // order.
            items.retainAll(fileList);

            // New files are inserted as one block at the front, in sorted order, ahead of every
            // kept item: items [B, C] with fileList [A, B, C, D] becomes [A, B, C] and then [A, D,
            // B, C].
            int newIndex = 0;
            for (int i = 0; i < fileList.size(); i++) {
                Object newItem = fileList.get(i);
                if (!items.contains(newItem)) {
                    items.add(newIndex++, newItem);
                }
            }

            // The adapter is built on the first load only; its listener repeats the long-press
            // logic of the RecyclerItemClickListener in onCreateView, and later loads hand it the
            // same items list via setItems.
            if (adapter == null) {
                adapter = new DownloadAdapter(activity, items, new DownloadAdapter.OnItemActionListener() {
                    @Override
                    public void onItemLongClick(int position, View view) {
                        // The bounds check ignores positions left over from a list that has since
                        // shrunk.
                        if (adapter.items.size() > 0 && position < adapter.items.size()) {
                            if (!selectionMode) {
                                selectedPositions = new ArrayList<>();
                                selectionMode = true;
                                adapter.selectionMode = true;
                                if (actionMode == null) {
                                    actionMode = activity.startActionMode(actionModeCallback);
                                }
                            }
                            toggleSelection(position, view);
                        }
                    }

                    @Override
                    public void onItemClick(int position, View view) {
                        toggleSelection(position, view);
                    }
                });
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setItems(items);
            }

            // The no-data layout is shown exactly when the merged list is empty, including the
            // early return for a missing or finishing activity.
            if (items.size() > 0) {
                noDataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_status, container, false);
        this.activity = getActivity();
        progressBar = view.findViewById(R.id.mProgressBar);
        recyclerView = view.findViewById(R.id.mRvDownloaded);
        noDataLayout = view.findViewById(R.id.mLlNoData);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        analytics = FirebaseAnalytics.getInstance(activity);

        // Below Android 13 the array stays null, and requestStoragePermissionIfNeeded does not
        // read it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }

        // AndroidX requires registering before the fragment is started, which is why this happens
        // during view creation rather than when the Allow button is pressed.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> results) {
                // granted flips to false on any false entry; an empty result map leaves it true,
                // so a load still starts.
                boolean granted = true;
                for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                    if (!entry.getValue()) {
                        granted = false;
                    }
                }


                if (granted) {
                    AppConstants.isAdDisabled = false;
                    new LoadFilesTask().execute();
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        // Three columns per row.
        WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Turning off motion event splitting stops two fingers from touching two items at once.
        recyclerView.setMotionEventSplittingEnabled(false);

        // Created before any task can post, because onPostExecute edits this list in place.
        items = new ArrayList<>();

        // Taps toggle an item only while selectionMode is on; a long press first turns selection
        // mode on, opens the action mode if none is open, then toggles the pressed item.
        new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter.items.size() > 0 && position < adapter.items.size() && position >= 0) {
                    if (selectionMode) {
                        toggleSelection(position, view);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (adapter.items.size() > 0 && position < adapter.items.size()) {
                    if (!selectionMode) {
                        selectedPositions = new ArrayList<>();
                        selectionMode = true;
                        adapter.selectionMode = true;
                        if (actionMode == null) {
                            actionMode = activity.startActionMode(actionModeCallback);
                        }

                    }
                    toggleSelection(position, view);
                }
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return view;
    }

    /**
     * The highlight is flipped directly on the passed view rather than by rebinding the row.
     * Removal goes through Integer.valueOf so it removes by value, not by index: with [5, 2],
     * toggling 2 removes the element 2. The title reads the count plus the selected string, or is
     * empty at zero.
     */
    public void toggleSelection(int position, View view) {
        if (actionMode != null) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(Integer.valueOf(position));
                view.findViewById(R.id.mViewSelection).setVisibility(View.GONE);
            } else {
                selectedPositions.add(position);
                view.findViewById(R.id.mViewSelection).setVisibility(View.VISIBLE);
            }
            actionMode.setTitle(selectedPositions.size() > 0 ? selectedPositions.size() + " " + activity.getResources().getString(R.string.selected) : "");
        }
        adapter.selectedPositions = selectedPositions;
    }

    /**
     * Pushes the current selection into the adapter and rebinds every row, so highlights match
     * selectedPositions.
     */
    public void refreshAdapter() {
        adapter.selectedPositions = selectedPositions;
        adapter.notifyDataSetChanged();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_downloads_items, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the platform the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Intent shareIntent;
            List<Uri> listUri = new ArrayList<>();
            int itemId = item.getItemId();
            // Only File items are shared. Each one is passed as a content URI of the app's FileProvider.
            if (itemId == R.id.mItemShare) {
                ArrayList<Uri> urisList = new ArrayList<>();
                // With nothing selected no share starts, yet the item still counts as handled and
                // the action mode stays open.
                if (selectedPositions.size() > 0) {
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        Object object = adapter.items.get(selectedPositions.get(i));
                        if (object instanceof File) {
                            File file = (File) object;
                            // The authority passed here must match the FileProvider declared for
                            // the app, or getUriForFile throws.
                            urisList.add(FileProvider.getUriForFile(activity, "com.zenvotec.businesswhatsapp.provider", file));
                        }
                    }
                    shareIntent = new Intent();
                    String promoLine;
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Files.");

                    // A non-empty shareMessage replaces the promo text as the shared message.
                    if (!TextUtils.isEmpty(AppConstants.shareMessage)) {
                        promoLine = AppConstants.shareMessage;
                    } else {
                        promoLine = StatusFileUtil.getPromoText(activity);
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, promoLine);
                    // A wildcard type is used because the selection can mix images, videos and
                    // other media.
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                    // The read grant lets the receiving app open the FileProvider URIs.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);

                    if (actionMode != null) {
                        actionMode.finish();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("Click", "WelvaDexFragment Share Btn");
                    analytics.logEvent("Button", bundle);
                }
                return true;
            } else if (itemId == R.id.mItemDelete) {
                Bundle bundle = new Bundle();
                bundle.putString("Click", "WelvaDexFragment Delete Btn");
                analytics.logEvent("Button", bundle);

                // Android 11+ needs a system confirmation to delete media files
                if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (selectedPositions.size() > 0) {
                        for (int i = 0; i < selectedPositions.size(); i++) {

                            // Every selected item is cast to File, so the list is expected to hold
                            // only files here.
                            File file = (File) adapter.items.get(selectedPositions.get(i));
                            if (file.exists()) {
                                Uri uri = getMediaUri(file.getPath(), activity);
                                if (uri != null) {
                                    listUri.add(uri);
                                } else {
                                    // A file with no MediaStore row gets a retry toast and is left
                                    // out; the other files still go into the request.
                                    Toast.makeText(activity, activity.getString(R.string.retry), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    try {
                        // The system shows its own confirmation, and the outcome arrives in
                        // onActivityResult with code 566.
                        PendingIntent deleteRequest = MediaStore.createDeleteRequest(activity.getContentResolver(), listUri);
                        startIntentSenderForResult(deleteRequest.getIntentSender(), 566, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                    // The action mode is closed right after the request is launched, so the
                    // selection is cleared before the user answers.
                    actionMode.finish();
                } else {
                    // Below Android 11, or with no activity, deletion goes through the in-app
                    // confirmation dialog.
                    if (!activity.isFinishing())
                        showDeleteConfirmDialog(activity);
                }
                return true;
            } else {
                return false;
            }
        }

        // Runs whether the user closes the mode or finish() is called, resetting the selection
        // state and clearing every highlight through refreshAdapter.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectionMode = false;
            adapter.selectionMode = false;
            selectedPositions = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * Yes deletes the selected files from disk and then reloads; No only closes the dialog, and
     * the selection stays active.
     */
    public void showDeleteConfirmDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        View ivGeneral = dialog.findViewById(R.id.mImgTop);
        ivGeneral.setVisibility(View.GONE);
        TextView tvDialogTitle = dialog.findViewById(R.id.mDialogTitle);
        tvDialogTitle.setText(context.getResources().getString(R.string.delete));
        TextView tvDialogMessage = dialog.findViewById(R.id.mDialogMessage);
        tvDialogMessage.setText(context.getResources().getString(R.string.are_u_sure));

        TextView mTvNo = dialog.findViewById(R.id.mTvCancel);
        mTvNo.setText(context.getResources().getString(R.string.no));

        final TextView tvYes = dialog.findViewById(R.id.mTvOk);
        tvYes.setText(context.getResources().getString(R.string.yes));

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                StatusFileUtil.playBounceAnimation(activity, view);
                StatusFileUtil.disableClickTemporarily(view);

                // The dialog closes before deleting, so it is gone whatever happens in the loop.
                dialog.dismiss();
                if (selectedPositions.size() > 0) {
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        ((File) adapter.items.get(selectedPositions.get(i))).delete();
                        adapter.items.remove(selectedPositions.get(i));
                        items.remove(selectedPositions.get(i));
                    }
                    selectedPositions = new ArrayList<>();
                    // The reload rebuilds the list from disk, so the removed files drop out of
                    // items through retainAll.
                    new LoadFilesTask().execute();
                    // Finishing the action mode runs onDestroyActionMode, which resets selection
                    // mode and the highlights.
                    actionMode.finish();

                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, getString(R.string.img_vid_deleted), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mTvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                StatusFileUtil.playBounceAnimation(activity, v);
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
     * isAdDisabled stays true while this dialog is up and goes back to false when a permission
     * result arrives: on any code-12 result, or on a granted launcher result. The dialog cannot be
     * cancelled, so only Allow closes it.
     */
    public void showPermissionDialog() {
        AppConstants.isAdDisabled = true;
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_permissions);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);

        TextView tvDialogTitle = dialog.findViewById(R.id.mDialogTitle);
        tvDialogTitle.setText(getResources().getString(R.string.storage_perm_req));
        TextView tvDialogMessage = dialog.findViewById(R.id.mDialogMessage);
        tvDialogMessage.setText(getResources().getString(R.string.to_view_down));
        TextView tvAllow = dialog.findViewById(R.id.mTvOk);
        tvAllow.setText(getResources().getString(R.string.allow));
        tvAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                StatusFileUtil.playBounceAnimation(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                dialog.dismiss();
                // The request starts only after the dialog is dismissed; its result comes back
                // through onRequestPermissionsResult or the launcher callback.
                requestStoragePermissionIfNeeded();
            }
        });
        dialog.show();
    }
}
