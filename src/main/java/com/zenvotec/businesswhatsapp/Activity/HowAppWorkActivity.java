/*
 * Shows a two-step how-it-works guide. Each step's image, title and description are loaded from
 * resources into a list that a ViewPager pages through, with a TabLayout acting as page indicator
 * and the up button closing the screen.
 */
package com.zenvotec.businesswhatsapp.Activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvotec.businesswhatsapp.R;

import base.BaseActivity;

import java.util.ArrayList;

import app.pager.HowItWorksPagerAdapter;

import model.HowItWorkStep;

public class HowAppWorkActivity extends BaseActivity {

    /**
     * Holds this activity, used below only to reach resources.
     */
    private HowAppWorkActivity activity = null;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ArrayList<HowItWorkStep> steps;
    private HowItWorksPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_app_work);
        activity = HowAppWorkActivity.this;
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(getString(R.string.howitwork));

        viewPager = (ViewPager) this.findViewById(R.id.mViewPager);
        tabLayout = (TabLayout) this.findViewById(R.id.mTabLayout);

        steps = new ArrayList<>();

        // Each step pairs a drawable with its title and description strings, and the pager shows
        // the steps in list order.
        steps.add(new HowItWorkStep(ResourcesCompat.getDrawable(getResources(), R.drawable.how_to_1, null), activity.getResources().getString(R.string.step_1_title),
                activity.getResources().getString(R.string.step_1_description)));

        steps.add(new HowItWorkStep(ResourcesCompat.getDrawable(getResources(), R.drawable.how_to_2, null), activity.getResources().getString(R.string.step_2_title),
                activity.getResources().getString(R.string.step_2_description)));

        adapter = new HowItWorksPagerAdapter(this, steps);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Passing true lets the tabs rebuild when the adapter's data changes, so they match the
        // page count.
        tabLayout.setupWithViewPager(viewPager, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow arrives as android.R.id.home, and finishing returns to the
        // previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
