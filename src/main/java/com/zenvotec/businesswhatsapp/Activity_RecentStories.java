/*
 * Shows the recent-stories screen by placing a StatusTabFragment in the frame container and
 * logging a page view. The launching intent's integer "isbz" extra is handed on unchanged as the
 * fragment's "isbz" argument. On destroy every Jzvd player is released, and the Up button goes
 * back. The refreshPending flag is only logged and cleared in onResume.
 */
package com.zenvotec.businesswhatsapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.jzvd.Jzvd;

import com.google.firebase.analytics.FirebaseAnalytics;
import app.welvadex.StatusTabFragment;

public class Activity_RecentStories extends AppCompatActivity {


    FirebaseAnalytics analytics;
    SharedPreferences prefs;


    boolean refreshPending=false;

    int storyType =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setContentView(R.layout.activity__recent_stories);


        analytics = FirebaseAnalytics.getInstance(this);

        prefs = getSharedPreferences(getPackageName(), 0);

        boolean purchased = prefs.getBoolean(getString(R.string.purchase_key), false);

        FrameLayout layout = (FrameLayout) findViewById(R.id.frme);

        // A missing "isbz" extra gives 0, and that 0 is what the fragment then receives.
        storyType = getIntent().getIntExtra("isbz",0);

        Fragment frag = new StatusTabFragment();
        Bundle args = new Bundle();
        args.putInt("isbz", storyType);
        frag.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // replace rather than add, so recreating the activity swaps in a fresh fragment instead of
        // stacking a second one in the container.
        transaction.replace(R.id.frme, frag);
        transaction.commit();

        Bundle bus = new Bundle();
        bus.putString("Page", "Recent Act");
        analytics.logEvent("PageView", bus);
    }

    @Override
    protected void onDestroy() {
        // Frees every Jzvd player before teardown, so video started by the fragment does not keep
        // playing after the screen is gone.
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

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ASD", "On Resume Called--Recent--"+refreshPending);
        if (refreshPending) {
            refreshPending = false;
        }
    }
}
