package com.zenvotec.businesswhatsapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.d_2;
import androidx.viewpager.widget.ViewPager;

import cn.jzvd.x;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.adapters.MediaPagerAdapter;
import com.zenvotec.businesswhatsapp.fragments.MediaItemFragment;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.MediaPageTransformer;

import java.util.ArrayList;

/**
 * Pages through the file paths passed in "filesls" and opens at the entry that equals the "path"
 * extra.
 */
public class Activity_Singlemedia extends d_2 {

    private FirebaseAnalytics analytics;


    int position;
    private ViewPager pager;
    private androidx.viewpager.widget.a_2 adapter;
    SharedPreferences prefs;
    boolean purchased = false;
    String path = "";
    ArrayList<String> filePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__singlemedia);


        androidx.appcompat.app.a_2 actionBar = l();
        if (actionBar != null) {
            actionBar.d(true);
            actionBar.b(R.string.stories);
        }
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        Bundle bu = new Bundle();
        bu.putString("Page", "Act Single");
        analytics.a("PageView", bu);

        prefs = getSharedPreferences(getPackageName(), 0);

        purchased = prefs.getBoolean(getString(R.string.purchase_key), false);

        pager = (ViewPager) findViewById(R.id.pager_single);

        position = getIntent().getIntExtra("Position", 0);
        path = getIntent().getStringExtra("path");


        // A second PageView event with a different page name, so every onCreate logs both "Act
        // Single" and "Single Act".
        Bundle bus = new Bundle();
        bus.putString("Page", "Single Act");
        analytics.a("PageView", bus);


        String filerFiles = AppConstants.filterFiles;

        // indexOf(path) on this list gives -1 when path is null or not among the entries.
        filePaths = getIntent().getStringArrayListExtra("filesls");


        // The last argument is the index of path in filePaths, or -1 when it is absent.
        adapter = new MediaPagerAdapter(h(),
                this,
                filePaths,
                purchased,
                filePaths.indexOf(path));

        pager.setAdapter(adapter);
        // This page is replaced by the later setCurrentItem call that uses the index of path.
        pager.setCurrentItem(position);
        pager.a(true, new MediaPageTransformer());

        View bbck = findViewById(R.id.back);


        bbck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (savedInstanceState != null) {
            // The restored page goes into the field only. The pager is positioned from path below.
            position = savedInstanceState.getInt("SELECTED_PAGE");
        }

        // This decides the page that is shown. If path is missing, the index is -1 and ViewPager
        // clamps it to the first page.
        pager.setCurrentItem(filePaths.indexOf(path));


        pager.a(new ViewPager.j() {
            @Override
            public void b(int position) {
                Log.d("ASD", "On Page Sel-----" + position);

                // The cast assumes every page the adapter returns is a MediaItemFragment. A null
                // result is only logged.
                MediaItemFragment item = (MediaItemFragment) adapter.a(pager, position);

                Log.d("ASD-", " Content Frag--" + item);

                if (item != null) {
                    item.j(true);
                }

            }

            @Override
            public void a(int position) {

            }

            @Override
            public void a(int position, float positionOffset,
                           int positionOffsetPixels) {

            }
        });





    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        x.releaseAllVideos();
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
