/*
 * Runs HomeActivity under Robolectric. Before each test it resets the static state the activity
 * reads: the preference singleton, its own instance, the splash interstitial, the ad and download
 * flags, and the status tab switch. After each test it clears the fragments' static action modes.
 * The tests cover how the bottom navigation and the three-page ViewPager follow each other, with a
 * page change ending selection modes and toggling AppConstants.isDownloadEnabled. They also cover
 * back handling and the exit sheet, clearing the cache directory by age, completing a downloaded
 * in-app update, and failed ads. Two small subclasses record what the activity calls on them: an
 * interstitial and an ActionMode.
 */
package com.zenvotec.businesswhatsapp.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.welvadex.HomeStatusListFragment;
import app.welvadex.OldStatusListFragment;
import app.welvadex.StatusTabFragment;
import app.welvadex.WelvaDexFragment;
import host.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        // The activity keeps itself in this static; the exit test checks that leaving clears it
        // again.
        HomeActivity.instance = null;
        AppConstants.splashInterstitial = null;
        AppConstants.isAdDisabled = false;
        AppConstants.isDownloadEnabled = true;
        StatusTabFragment.enabled = false;
        TestDevice.startUp(app);
    }

    @After
    public void tearDown() {
        // Tests assign these statics directly, so they are cleared to keep one test's recorded
        // modes from reaching the next.
        HomeStatusListFragment.actionMode = null;
        WelvaDexFragment.actionMode = null;
        OldStatusListFragment.selectionActionMode = null;
    }

    private HomeActivity startHome() {
        // setup() carries the activity through create, start and resume; idling then runs whatever
        // those steps posted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    private static BottomNavigationView nav(Activity home) {
        return home.findViewById(R.id.mBottomNavigationView);
    }

    private static ViewPager pager(Activity home) {
        return home.findViewById(R.id.mViewPager);
    }

    @Test
    public void tabsAndPagesMoveTogetherAndSwipingEndsSelections() {
        // The stored storage-chooser path becomes AppConstants.saveFolderPath on start, and the
        // folder is created if it is missing.
        PreferenceHelper.getInstance(app).putString("storage_chooser_path", new File(app.getFilesDir(), "chosen").getPath());
        HomeActivity home = startHome();
        assertEquals(new File(app.getFilesDir(), "chosen").getPath(), AppConstants.saveFolderPath);
        assertTrue(new File(AppConstants.saveFolderPath).isDirectory());
        assertEquals(3, pager(home).getAdapter().getCount());

        // Tapping a navigation item selects its page: download is page 1 and setting is page 2.
        nav(home).findViewById(R.id.mActionDownload).performClick();
        assertEquals(1, pager(home).getCurrentItem());
        nav(home).findViewById(R.id.mActionSetting).performClick();
        assertEquals(2, pager(home).getCurrentItem());

        // Both recorded modes stand for open selections. Moving the pager to page 1 must finish
        // both, select the download item and turn downloads off. Going back to page 0 selects home
        // and turns downloads on again.
        RecordingActionMode saved = new RecordingActionMode();
        RecordingActionMode older = new RecordingActionMode();
        WelvaDexFragment.actionMode = saved;
        OldStatusListFragment.selectionActionMode = older;
        pager(home).setCurrentItem(1);
        assertEquals(R.id.mActionDownload, nav(home).getSelectedItemId());
        assertFalse(AppConstants.isDownloadEnabled);
        assertTrue(saved.finished && older.finished);
        pager(home).setCurrentItem(0);
        assertEquals(R.id.mActionHome, nav(home).getSelectedItemId());
        assertTrue(AppConstants.isDownloadEnabled);
    }

    @Test
    public void backReturnsToStatusThenTheExitSheetAsks() {
        HomeActivity home = startHome();
        // From the download tab, the first back returns to the home page and leaves the activity
        // running.
        nav(home).findViewById(R.id.mActionDownload).performClick();
        home.onBackPressed();
        assertEquals(R.id.mActionHome, nav(home).getSelectedItemId());
        assertEquals(0, pager(home).getCurrentItem());
        assertFalse(home.isFinishing());

        // Back on the home page opens the exit bottom sheet, which carries a banner AdView in its
        // placeholder. No only dismisses it.
        home.onBackPressed();
        shadowOf(getMainLooper()).idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ViewGroup adPlace = sheet.findViewById(R.id.li_adplaceholder);
        assertTrue(adPlace.getChildAt(0) instanceof AdView);
        sheet.findViewById(R.id.mTvNo).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(home.isFinishing());

        // The same sheet object is shown again rather than a new one; Yes finishes the activity
        // and clears the static instance.
        home.onBackPressed();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.mTvYes).performClick();
        assertTrue(home.isFinishing());
        assertNull(HomeActivity.instance);
    }

    @Test
    public void cacheIsClearedOnlyAfterMoreThanThreeDays() throws Exception {
        long now = System.currentTimeMillis();
        // A stamp 95 hours old (3 * 24 + 23) leaves the cache file in place, while one 96 hours
        // old clears it. TODAY_DATE is then reset to the current time.
        PreferenceHelper.getInstance(app).putLong("TODAY_DATE", now - TimeUnit.HOURS.toMillis(3 * 24 + 23));
        File kept = new File(app.getCacheDir(), "kept.tmp");
        assertTrue(kept.createNewFile());
        startHome();
        assertTrue(kept.exists());

        // Cleared as in setUp before a second activity is started in the same test.
        HomeActivity.instance = null;
        PreferenceHelper.getInstance(app).putLong("TODAY_DATE", now - TimeUnit.DAYS.toMillis(4));
        // The update stamp is made old too, so its check is due on this start as well.
        PreferenceHelper.getInstance(app).putLong("TODAY_DATE_UP", now - TimeUnit.DAYS.toMillis(4));
        startHome();
        assertFalse(kept.exists());
        assertTrue(PreferenceHelper.getInstance(app).getLong("TODAY_DATE") >= now);
        // the update check went to the real play app-update package, which answers nothing here
        assertTrue(PreferenceHelper.getInstance(app).getLong("TODAY_DATE_UP") >= now);
    }

    @Test
    public void aDownloadedUpdateOffersToCompleteIt() throws Exception {
        HomeActivity home = startHome();
        // After start, reflection swaps the private appUpdateManager for Play Core's
        // FakeAppUpdateManager, and the activity's installStateListener is registered on it.
        FakeAppUpdateManager play = new FakeAppUpdateManager(home);
        Field manager = HomeActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(home, play);
        play.registerListener(home.installStateListener);
        // The manager is walked through the flow: update available with version code 2, flow
        // started, user accepts, download starts and completes. Completion reaches the listener,
        // which shows an AlertDialog.
        play.setUpdateAvailable(2);
        AppUpdateInfo info = play.getAppUpdateInfo().getResult();
        play.startUpdateFlowForResult(info, 0, home, 437);
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks the manager to complete the update, which the manager reports
        // as its install splash screen being visible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(play.isInstallSplashScreenVisible());
    }

    @Test
    public void failedAdsLeaveHomeUsable() {
        RecordingInterstitial handed = new RecordingInterstitial();
        // Handed over as the splash interstitial, so the home screen shows it on start.
        AppConstants.splashInterstitial = handed;
        HomeActivity home = startHome();
        assertSame(home, handed.shownOn);
        // While the ad is on screen isAdDisabled is true. A failure to show clears the stored
        // interstitial and sets the flag back to false.
        handed.callback.onAdShowedFullScreenContent();
        assertTrue(AppConstants.isAdDisabled);
        handed.callback.onAdFailedToShowFullScreenContent(new AdError(0, "internal", "test"));
        assertNull(AppConstants.splashInterstitial);
        assertFalse(AppConstants.isAdDisabled);

        // the banner's load failed (offline), so its container is gone and the tabs still work
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        nav(home).findViewById(R.id.mActionSetting).performClick();
        assertEquals(2, pager(home).getCurrentItem());
    }

    /**
     * Keeps the activity passed to show and the callback passed to setFullScreenContentCallback,
     * so the test can fire the ad callbacks by hand; it displays nothing.
     */
    private static class RecordingInterstitial extends InterstitialAd {
        Activity shownOn;
        FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shownOn = activity;
        }
    }

    /**
     * Notes only that finish was called; every other member does nothing or returns null.
     */
    private static class RecordingActionMode extends ActionMode {
        boolean finished;

        @Override public void finish() { finished = true; }
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public MenuInflater getMenuInflater() { return null; }
    }
}
