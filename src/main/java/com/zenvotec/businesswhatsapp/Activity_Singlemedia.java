/*
 * Shows media files one per page in a ViewPager, built from the list of paths in the "filesls"
 * extra, and opens on the page whose path equals the "path" extra. MediaPagerAdapter builds the
 * pages. A page-change listener tells the newly selected MediaViewFragment that it became visible.
 * Two page-view events are logged, one labelled "Act Single" and one "Single Act". Every Jzvd
 * player is released when the activity is destroyed.
 */
package com.zenvotec.businesswhatsapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jzvd.Jzvd;

import com.google.firebase.analytics.FirebaseAnalytics;
import adapter.MediaPagerAdapter;
import app.welvadex.MediaViewFragment;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.MediaPageTransformer;

import java.util.ArrayList;

public class Activity_Singlemedia extends AppCompatActivity {

    private FirebaseAnalytics analytics;


    int position;
    private ViewPager pager;
    private PagerAdapter adapter;
    SharedPreferences prefs;
    boolean purchased = false;
    String path = "";
    ArrayList<String> filePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__singlemedia);


        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.stories);
        }
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        Bundle bu = new Bundle();
        bu.putString("Page", "Act Single");
        analytics.logEvent("PageView", bu);

        prefs = getSharedPreferences(getPackageName(), 0);

        purchased = prefs.getBoolean(getString(R.string.purchase_key), false);

        pager = (ViewPager) findViewById(R.id.pager_single);

        // This index is applied first, but the pager is later moved to the index of "path", so
        // "Position" only matters until that later call runs.
        position = getIntent().getIntExtra("Position", 0);
        path = getIntent().getStringExtra("path");


        Bundle bus = new Bundle();
        bus.putString("Page", "Single Act");
        analytics.logEvent("PageView", bus);


        String filerFiles = AppConstants.filterFiles;

        // If "filesls" is missing, this is null and filePaths.indexOf below throws a
        // NullPointerException.
        filePaths = getIntent().getStringArrayListExtra("filesls");


        // The fourth argument is the index of path in filePaths, or -1 when it is absent.
        adapter = new MediaPagerAdapter(getSupportFragmentManager(),
                this,
                filePaths,
                filePaths.indexOf(path),
                // "filesls" holds plain file paths; the fragment reads those as files when this is true.
                true);

        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
        // The true argument makes ViewPager draw pages from last to first, which the transformer
        // relies on when pages overlap.
        pager.setPageTransformer(true, new MediaPageTransformer());

        View backButton = findViewById(R.id.back);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (savedInstanceState != null) {
            // The restored page only updates the position field; the pager itself is positioned by
            // the call that follows.
            position = savedInstanceState.getInt("SELECTED_PAGE");
        }

        // Final page choice. If "path" is not in the list, indexOf returns -1 and ViewPager clamps
        // that to page 0.
        pager.setCurrentItem(filePaths.indexOf(path));


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("ASD", "On Page Sel-----" + position);

                // The cast assumes every page the adapter returns is a MediaViewFragment. A null
                // result is only logged.
                MediaViewFragment item = (MediaViewFragment) adapter.instantiateItem(pager, position);

                Log.d("ASD-", " Content Frag--" + item);

                if (item != null) {
                    // Only onPageSelected reacts; the scroll callbacks below are empty, so
                    // visibility is reported once per settled selection.
                    item.onVisibilityChanged(true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                           int positionOffsetPixels) {

            }
        });





    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so any player started by the pager's fragments is stopped
        // once the activity is torn down.
        Jzvd.releaseAllVideos();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
