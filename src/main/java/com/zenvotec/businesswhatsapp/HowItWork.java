/*
 * Shows a two-page walkthrough of how the app works, each page an image with a title and
 * description, in a ViewPager whose pages are marked by a linked TabLayout. After building the
 * screen it asks for external storage read and write permissions if either is not yet granted. The
 * "fromstart" extra hides the Up arrow, and Up closes the screen with finish().
 */
package com.zenvotec.businesswhatsapp;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import app.pager.HowItWorksPagerAdapter;
import model.HowItWorkStep;

import java.util.ArrayList;
import java.util.List;

public class HowItWork extends AppCompatActivity {


    SharedPreferences prefs;

    /**
     * Collects only the permissions not yet granted and requests them together in one dialog.
     * Returns false when a request was made and true when both were already held. For example, if
     * only write is missing, only write is requested.
     */
    private boolean checkStoragePermissions() {
        int permissionStatusW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionStatusR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionStatusW != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        if (permissionStatusR != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            // The request code 1 identifies this request in any permission-result callback.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    1);
            return false;
        }

        return true;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_work);

        prefs = getSharedPreferences(getPackageName(), 0);
        boolean purchased = prefs.getBoolean(getString(R.string.purchase_key), false);

        // When opened with "fromstart" set to true, no Up arrow is shown. getSupportActionBar() is
        // not null-checked, so the theme must supply an action bar.
        if (!getIntent().getBooleanExtra("fromstart", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(getString(R.string.howitwork));


        // The same two steps as HowAppWorkActivity shows.
        ArrayList<HowItWorkStep> steps = new ArrayList<>();
        steps.add(new HowItWorkStep(ResourcesCompat.getDrawable(getResources(), R.drawable.how_to_1, null), getString(R.string.step_1_title), getString(R.string.step_1_description)));
        steps.add(new HowItWorkStep(ResourcesCompat.getDrawable(getResources(), R.drawable.how_to_2, null), getString(R.string.step_2_title), getString(R.string.step_2_description)));
        HowItWorksPagerAdapter mAdapter = new HowItWorksPagerAdapter(this, steps);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.photos_viewpager);

        mViewPager.setAdapter(mAdapter);


        // link the tab layout with the pager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The true argument makes the tabs refresh automatically whenever the pager's adapter
        // content changes.
        tabLayout.setupWithViewPager(mViewPager, true);

        checkStoragePermissions();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity directly instead of running the back-press handling.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
