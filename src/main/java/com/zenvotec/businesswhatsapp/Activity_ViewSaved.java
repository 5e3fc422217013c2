/*
 * Lists the files this app has saved, newest first, in a RecyclerView. loadSavedFiles reads two
 * folders named after the app: one under the public Pictures directory and one at the external
 * storage root. It merges their entries into one list, sorts it by modification time and hands it
 * to DownloadAdapter with click and long-click handlers that do nothing. onCreate must find the
 * RecyclerView before calling loadSavedFiles, because that method configures the view directly.
 */
package com.zenvotec.businesswhatsapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.Jzvd;

import com.google.firebase.analytics.FirebaseAnalytics;
import app.pager.DownloadAdapter;
import com.zenvotec.businesswhatsapp.util.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Activity_ViewSaved
        extends AppCompatActivity {

    RecyclerView recyclerView;
    List<Object> savedFiles;
    private androidx.recyclerview.widget.RecyclerView.Adapter adapter;
    private androidx.recyclerview.widget.LinearLayoutManager layoutManager;
    private File savedDir;
    String filePath;
    SharedPreferences prefs;


    private FirebaseAnalytics analytics;

    boolean purchased = false;

    /**
     * Rebuilds savedFiles from scratch on each call. It either attaches a new adapter or shows a
     * "no items" toast when both folders are empty or unreadable.
     */
    public void loadSavedFiles() {

        savedDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                + "/" + getResources().getString(R.string.app_name));
        Uri selectedUri = Uri.fromFile(savedDir);


        savedFiles = new ArrayList<>();


        // The Pictures folder is read only when external storage is mounted; the root folder below
        // is read after only an existence check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                savedDir.isDirectory()) {

            File[] dirFiles = savedDir.listFiles();

            // listFiles returns null on an I/O error or when the path is not a directory, so that
            // folder then adds nothing. Subdirectories are listed alongside files.
            if (dirFiles != null)
                savedFiles.addAll(Arrays.asList(dirFiles));


        }
        File savedDir2 = new File(Environment.getExternalStorageDirectory().toString()
                + "/" + getResources().getString(R.string.app_name));


        // Entries from both folders go into one list and are not de-duplicated. If both paths
        // resolve to the same directory, its files appear twice.
        if (savedDir2.exists() && savedDir2.isDirectory()) {

            File[] dirFiles = savedDir2.listFiles();

            if (dirFiles != null) {
                savedFiles.addAll(Arrays.asList(dirFiles));

            }
        }

        if (savedFiles != null) {
            if (savedFiles.size() > 0) {

                // newest files first
                Collections.sort(savedFiles, new Comparator<Object>() {


                    @Override
                    public int compare(Object o1, Object o2) {
                        // The casts hold because only File entries from listFiles are added to
                        // savedFiles in this method.
                        File f1 = (File) o1;
                        File f2 = (File) o2;

                        // Sorts by descending time. If f1 was modified at 2000 ms and f2 at 1000
                        // ms, the result is -1 and f1 comes first. Comparing rather than
                        // subtracting avoids truncating a long difference to int.
                        if (f1.lastModified() > f2.lastModified()) {
                            return -1;
                        } else if (f1.lastModified() < f2.lastModified()) {
                            return +1;
                        } else {
                            return 0;
                        }
                    }
                });

                // Tells RecyclerView that item changes do not resize the list view itself, so it
                // can skip re-measuring on updates.
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                // A long press calls onItemLongClick; no selection mode runs on this screen.
                adapter = new DownloadAdapter(this, savedFiles, new DownloadAdapter.OnItemActionListener() {
                    @Override
                    public void onItemClick(int position, android.view.View view) {
                    }

                    @Override
                    public void onItemLongClick(int position, android.view.View view) {
                    }
                });
                recyclerView.setAdapter(adapter);

            } else {

                // With zero entries no adapter or layout manager is set, so layoutManager stays
                // null.
                Toast.makeText(this, getString(R.string.no_items), Toast.LENGTH_LONG).show();
                Log.d("Data", "SAVE Items");

            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.please_download), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__view_saved);

        prefs = getSharedPreferences(getPackageName(), 0);
        purchased = prefs.getBoolean(getString(R.string.purchase_key), false);


        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.saved_story));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Must be assigned before loadSavedFiles, which calls methods on recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.saved_recycler_view);

        filePath = AppConstants.savedFilesPath;

        Log.d("Data", "FILEPATH" + filePath);

        loadSavedFiles();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // These positions come from layoutManager, which is only set when at least one
                // file was found.
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        Bundle bus = new Bundle();
        bus.putString("Page", "Saved Act");
        analytics.logEvent("PageView", bus);


    }

    @Override
    protected void onDestroy() {
        Jzvd.releaseAllVideos();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
