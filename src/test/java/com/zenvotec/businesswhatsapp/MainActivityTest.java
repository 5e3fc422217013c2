/*
 * Drives MainActivity under Robolectric. The bottom navigation and the three-page pager must stay
 * in step in both directions, and menu items must start HowItWork and Privacy. The Saved page must
 * list the save folder newest first. The cache directory must be emptied only once the stored
 * "dtt" time is more than four days old. Every test launches through start(), which also drains
 * the main looper, so work the activity posted during setup has run before anything is asserted.
 */
package com.zenvotec.businesswhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;

import app.pager.DownloadAdapter;
import app.welvadex.WelvaDexFragment;
import host.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() {
        // PreferenceHelper keeps a static instance. Clearing it makes this test read preferences
        // from its own fresh application rather than from one cached by an earlier test.
        PreferenceHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Runs the messages the activity posted while starting, such as pager and adapter updates.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    @Test
    public void pagesFollowTheBottomNavigationAndTheMenuOpensItsScreens() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.viewpager);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(3, pager.getAdapter().getCount());

        // Selecting the Saved item must move the pager to index 1. The reverse direction is
        // checked next by moving the pager to index 2 and reading which menu item is checked.
        nav.setSelectedItemId(R.id.action_downs);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertTrue(nav.getMenu().findItem(R.id.action_setting).isChecked());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_howworks));
        assertEquals(HowItWork.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacy));
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Privacy.class.getName(), privacy.getComponent().getClassName());
        // The "main" extra is the same flag PrivacyTest launches Privacy with.
        assertTrue(privacy.getBooleanExtra("main", false));
    }

    /** The Saved page lists what is in the save folder, newest first. */
    @Test
    public void savedPageListsTheSaveFolder() throws Exception {
        TestDevice.prepare();
        // The READ_MEDIA_* grants are the read permissions for newer API levels, so reading the
        // folder is not refused by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // Leaves saveFolderPath empty, so the folder the page lists is the one built on the next
        // line: a directory named after the app under the public Pictures directory.
        AppConstants.saveFolderPath = "";
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
        // b.mp4 gets the larger value of the third argument. That is why the expected newest-first
        // list puts newer before older.
        File older = TestDevice.file(folder, "a.jpg", 1_000_000L);
        File newer = TestDevice.file(folder, "b.mp4", 2_000_000L);
        MainActivity main = start();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_downs);
        // Called before the adapter is read, so the listing started by the page switch has
        // completed.
        TestDevice.drain();
        // The Saved page is found by type among the fragments the pager created. If none matches,
        // the loop ends and the error below fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WelvaDexFragment) {
                RecyclerView list = f.getView().findViewById(R.id.mRvDownloaded);
                assertEquals(Arrays.asList(newer, older), ((DownloadAdapter) list.getAdapter()).items);
                return;
            }
        }
        throw new AssertionError("no Saved page");
    }

    @Test
    public void cacheIsClearedAtMostEveryFourDays() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // Three days plus one minute: 3 × 86,400,000 + 60,000 = 259,260,000 ms before now. That is
        // under four days, so the first start must keep the cache file and leave "dtt" unchanged.
        long threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 60_000;
        // commit() writes synchronously, so the activity started next already sees both stamps.
        prefs.edit().putLong("dtt", threeDaysAgo).putLong("updatt", threeDaysAgo).commit();
        File kept = new File(app.getCacheDir(), "kept.tmp");
        kept.createNewFile();
        start();
        assertTrue(kept.exists());
        assertEquals(threeDaysAgo, prefs.getLong("dtt", 0));

        // Moves "dtt" back one more day, to four days and one minute old. The next start must then
        // delete the cache file and store a fresh time, which must be later than the old stamp.
        prefs.edit().putLong("dtt", threeDaysAgo - 24L * 60 * 60 * 1000).commit();
        start();
        assertFalse(kept.exists());
        assertTrue(prefs.getLong("dtt", 0) > threeDaysAgo);
    }
}
