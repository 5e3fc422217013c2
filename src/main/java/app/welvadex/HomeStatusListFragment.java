/*
 * Lists one kind of current status for the Status tab and lets the user open, select, save or
 * share the items. onCreateView reads the arguments, sets up a three-column grid with an empty
 * StatusAdapter and starts LoadFilesTask, which swipe-to-refresh runs again. That task collects
 * matching Files or document Uris, sorts them newest first and hands them to the adapter. Taps
 * open the viewer or the player with the whole list, and long presses start the action mode.
 * selectedPositions is shared with the adapter and holds the chosen rows until the mode ends, and
 * ending the mode always clears it. SaveTask copies the chosen items off the main thread and
 * confirms when it is done.
 */
package app.welvadex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvotec.businesswhatsapp.Activity.ActivityShowMedia;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;
import com.zenvotec.businesswhatsapp.util.WrapGridLayoutManager;

import app.listener.ItemClickListener;
import app.pager.StatusAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of the Status tab: the current statuses of one kind ("INDEX" 0 images, 1 videos, else
 * audio) in the folder named by "SELECTED_WP", newest first. Under scoped storage they are read
 * through the folder's document tree (Uri items), otherwise as files once the storage permission
 * is held. A long press starts a selection whose action mode downloads or shares the statuses.
 */
public class HomeStatusListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemClickListener {

    /** Static like the other lists' action modes; null while nothing is selected. */
    public static ActionMode actionMode;

    private AppCompatActivity activity;
    private Context appContext;
    /**
     * 0 means images, 1 videos, and any other value audio; it picks both the filter in isOfKind
     * and the screen that a tap opens.
     */
    private int index;
    private String folderName;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View noDataLayout;
    private StatusAdapter adapter;
    /**
     * The adapter holds this same list object, so every replacement is followed by reassigning
     * adapter.selectedPositions, as toggleSelection and onDestroyActionMode do.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_status_items, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Positions are turned into items up front, and a position past the end of the current
            // list is skipped.
            final List<Object> selected = new ArrayList<>();
            for (int pos : selectedPositions) {
                if (pos < adapter.items.size()) selected.add(adapter.items.get(pos));
            }
            if (item.getItemId() == R.id.mItemDownload) {
                // The mode stays open here; SaveTask finishes it once the copies are done, so the
                // selection stays visible meanwhile.
                new SaveTask(selected).execute();
                return true;
            } else if (item.getItemId() == R.id.mItemShare) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (Object obj : selected) {
                    // A File needs a content Uri from the FileProvider authority before another
                    // app can read it; document Uris from the tree are passed on unchanged.
                    uris.add(obj instanceof File ? FileProvider.getUriForFile(activity, "com.zenvotec.businesswhatsapp.provider", (File) obj) : (Uri) obj);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, StatusFileUtil.getPromoText(activity));
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Lets the receiving app open the shared Uris.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(shareIntent);
                // Finishing right away ends the selection through onDestroyActionMode.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (Back, finish after a share or a save, or a reload): the
            // adapter gets a fresh empty list, so no row stays marked.
            actionMode = null;
            selectedPositions = new ArrayList<>();
            adapter.selectedPositions = selectedPositions;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
        // The application context outlives the activity, so the background tasks use it for
        // queries and permission checks.
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_status_list, container, false);
        // The creator must set the arguments, as TitlePagerAdapter does; a missing INDEX reads as
        // 0.
        index = getArguments().getInt("INDEX");
        folderName = getArguments().getString("SELECTED_WP", "");
        progressBar = view.findViewById(R.id.mProgressBar);
        recyclerView = view.findViewById(R.id.mRvStatus);
        noDataLayout = view.findViewById(R.id.mRlNoData);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new WrapGridLayoutManager(activity, 3));
        // With splitting off, only one row receives a touch sequence, so two fingers cannot tap or
        // long-press two rows at once.
        recyclerView.setMotionEventSplittingEnabled(false);
        adapter = new StatusAdapter(activity, new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        // Loading starts with the view, so each new view of the page reloads the list.
        new LoadFilesTask().execute();
        return view;
    }

    @Override
    public void onRefresh() {
        new LoadFilesTask().execute();
    }

    /**
     * Decides by name alone, after rejecting .nomedia. For a document Uri the whole document id is
     * tested, and only its ending matters.
     */
    private boolean isOfKind(String name) {
        if (name.endsWith(".nomedia")) return false;
        if (index == 0) return FileChecks.isImagePath(name);
        if (index == 1) return FileChecks.isVideoPath(name);
        return FileChecks.isAudioPath(name);
    }

    /** A File's absolute path, or a document Uri's path, as the viewer and the player read them. */
    private static String pathOf(Object item) {
        return item instanceof File ? ((File) item).getAbsolutePath() : ((Uri) item).getPath();
    }

    private class LoadFilesTask extends AsyncTask<Void, Void, List<Object>> {

        @Override
        protected void onPreExecute() {
            // The selected positions belong to the list about to be replaced.
            if (actionMode != null) actionMode.finish();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Object> doInBackground(Void... params) {
            List<Object> found = new ArrayList<>();
            // Files and Uris have no common way to read a modification time, so the times are kept
            // per item here for the sort below.
            final Map<Object, Long> modified = new HashMap<>();
            String statusPath = StatusFileUtil.getStatusPath(folderName);
            if (FileChecks.isScopedStorage()) {
                // The same relative path the tree grant and syncStatuses use.
                Uri treeUri = Uri.parse(StatusFileUtil.encodeToTreeUri(statusPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "")));
                // Lists the children of the tree's root document, returning each entry's id and
                // last-modified time.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                try (Cursor cursor = appContext.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                    // The resolver can return a null cursor; the loop then adds nothing.
                    while (cursor != null && cursor.moveToNext()) {
                        if (isOfKind(cursor.getString(0))) {
                            // Each child becomes a document Uri under the same tree, which the
                            // tree grant lets the app open later to view, share or save it.
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                            found.add(uri);
                            modified.put(uri, cursor.getLong(1));
                        }
                    }
                } catch (Exception e) {
                    // No grant for the tree, or the folder is gone: the list stays empty.
                    e.printStackTrace();
                }
            } else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // listFiles returns null when the folder is missing or unreadable, and the list
                // then stays empty.
                File[] files = new File(statusPath).listFiles();
                if (files != null) {
                    for (File file : files) {
                        // isFile skips subfolders.
                        if (file.isFile() && isOfKind(file.getName())) {
                            found.add(file);
                            modified.put(file, file.lastModified());
                        }
                    }
                }
            }
            // b is compared before a, so the order is descending: a time of 1700 sorts ahead of
            // 1600, newest first.
            Collections.sort(found, (a, b) -> Long.compare(modified.get(b), modified.get(a)));
            return found;
        }

        @Override
        protected void onPostExecute(List<Object> found) {
            progressBar.setVisibility(View.GONE);
            // Stops the refresh spinner whether the task came from onRefresh or from the first
            // load.
            swipeRefresh.setRefreshing(false);
            adapter.updateItems(found);
            // The empty state shows when no file matched, when there is no tree grant, or when the
            // read permission is missing.
            noDataLayout.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(View v, int pos) {
        // Guards against a position from a list that has since been replaced.
        if (pos < 0 || pos >= adapter.items.size()) return;
        if (actionMode != null) {
            toggleSelection(pos, v);
            // Deselecting the last item ends the mode, and onDestroyActionMode clears the state.
            if (selectedPositions.isEmpty()) actionMode.finish();
            return;
        }
        Object item = adapter.items.get(pos);
        ArrayList<String> paths = new ArrayList<>();
        // The whole list goes along so the viewer or player can move between items, starting at
        // POSITION.
        for (Object obj : adapter.items) paths.add(pathOf(obj));
        Intent intent;
        if (index == 0 || index == 1) {
            intent = new Intent(activity, ActivityShowMedia.class);
            intent.putExtra("path", pathOf(item));
        } else {
            intent = new Intent(activity, AudioPlayerCustomActivity.class);
            // true when the items are document Uris, which is the scoped-storage case.
            intent.putExtra("IS_URI", item instanceof Uri);
            intent.putExtra("IS_FROM_DOWNLOAD", false);
        }
        intent.putStringArrayListExtra("FILES_LIST", paths);
        intent.putExtra("POSITION", pos);
        intent.putExtra("IS_OLDER", false);
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View v, int pos) {
        if (pos < 0 || pos >= adapter.items.size()) return;
        if (actionMode == null) {
            // A new selection starts with a fresh list, which toggleSelection then hands to the
            // adapter.
            selectedPositions = new ArrayList<>();
            // actionMode is set before toggleSelection runs, so the first selected item already
            // gets the count title.
            actionMode = activity.startActionMode(actionModeCallback);
        }
        toggleSelection(pos, v);
    }

    /**
     * Flips one position in or out of the selection and shows or hides the mViewSelection overlay
     * on the tapped view itself, without rebinding.
     */
    private void toggleSelection(int position, View rootView) {
        if (selectedPositions.contains(position)) {
            // Integer.valueOf removes the value rather than an index: remove(3) on an int would
            // drop the fourth entry instead of position 3.
            selectedPositions.remove(Integer.valueOf(position));
            rootView.findViewById(R.id.mViewSelection).setVisibility(View.GONE);
        } else {
            selectedPositions.add(position);
            rootView.findViewById(R.id.mViewSelection).setVisibility(View.VISIBLE);
        }
        if (actionMode != null) {
            // Three selected items give "3 " followed by the selected string.
            actionMode.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
        }
        adapter.selectedPositions = selectedPositions;
    }

    /**
     * Copies the selected statuses under their own names: images and videos into the save folder,
     * audio into Download/<fold_name>, as the other lists do.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        private final List<Object> selected;

        SaveTask(List<Object> selected) {
            this.selected = selected;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Object item : selected) {
                // The name is the text after the last '/' of the path, so the copy keeps the
                // status's own name: /x/y/a.jpg gives a.jpg.
                String name = pathOf(item).substring(pathOf(item).lastIndexOf('/') + 1);
                File folder = FileChecks.isAudioPath(name)
                        ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appContext.getString(R.string.fold_name))
                        : new File(AppConstants.saveFolderPath);
                // Creates the folder on the first save; if the folder cannot be made, opening the
                // output throws an IOException and the item is skipped.
                folder.mkdirs();
                // A file of the same name already in the folder is overwritten.
                File dest = new File(folder, name);
                // Document Uris are opened through the content resolver and Files directly; both
                // streams close when the block ends.
                try (InputStream in = item instanceof Uri ? appContext.getContentResolver().openInputStream((Uri) item) : new FileInputStream((File) item);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed item gets no media scan, and the remaining items are still copied.
                    continue;
                }
                // The scan makes the new copy visible to apps that read the media store.
                MediaScannerConnection.scanFile(appContext, new String[]{dest.getAbsolutePath()}, null, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread; the activity check covers the user having left the screen
            // during the copy.
            if (actionMode != null) actionMode.finish();
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_LONG).show();
                StatusFileUtil.showDownloadSuccessDialog(activity);
            }
        }
    }
}
