/*
 * Robolectric tests of the app's start: the splash runs its ad answer and its timer, then starts
 * exactly one next screen, either the language list on a first run or Home once a language is
 * chosen. setUp clears the statics that hold activities, the preference helper and splash ad
 * state, and tearDown cancels the "copier" work, so each test starts as a fresh launch. runSplash
 * advances the clock past the timer and returns the one activity started, failing if a second one
 * was started.
 */
package com.zenvotec.businesswhatsapp.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.services.NotificationsWorker;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import host.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class AppSplashActivityTest {

    /**
     * The Robolectric application; started intents are read from it rather than from an activity.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        HomeActivity.instance = null;
        LanguagesActivity.instance = null;
        AppConstants.splashInterstitial = null;
        AppConstants.splashInterId = null;
        // Runs after the statics are cleared, so that start-up sees them empty.
        TestDevice.startUp(app);
    }

    /** Lets the splash's ad answer and its 10 s timer run, and returns every activity it started. */
    private Intent runSplash(ActivityController<AppSplashActivity> splash, boolean pressBack) {
        // Back is pressed before the clock moves, while the ad answer and the timer are still
        // pending.
        if (pressBack) splash.get().onBackPressed();
        // 11 seconds is past the 10 s timer, so every delayed step of the splash has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        Intent next = shadowOf(app).getNextStartedActivity();
        // A second started activity would mean both the ad path and the timer path opened a
        // screen.
        assertNull("started a second screen", shadowOf(app).getNextStartedActivity());
        return next;
    }

    @Test
    public void firstRunOpensLanguagesOnceWithTheSplashFlag() throws Exception {
        ActivityController<AppSplashActivity> splash = Robolectric.buildActivity(AppSplashActivity.class).setup();
        // Setting up the splash sets the default night mode to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        Intent next = runSplash(splash, false);
        assertEquals(LanguagesActivity.class.getName(), next.getComponent().getClassName());
        // IS_FROM_SPLASH marks the language list as opened from the splash.
        assertTrue(next.getBooleanExtra("IS_FROM_SPLASH", false));
        assertTrue(splash.get().isFinishing());
        // The splash enqueues one unique "copier" work; WorkManager tags work with its worker's
        // class name, and the work must still be pending.
        List<WorkInfo> copier = WorkManager.getInstance(app).getWorkInfosForUniqueWork("copier").get();
        assertEquals(1, copier.size());
        assertTrue(copier.get(0).getTags().contains(NotificationsWorker.class.getName()));
        assertFalse(copier.get(0).getState().isFinished());
    }

    @After
    public void tearDown() {
        // Cancels the unique work so the next test's count starts from none.
        WorkManager.getInstance(app).cancelUniqueWork("copier");
    }

    /** The app's start: a first run ends on the language list; once a language is chosen, a new start ends on Home. */
    @Test
    public void firstStartShowsTheLanguagesAndALaterStartHome() {
        Intent next = runSplash(Robolectric.buildActivity(AppSplashActivity.class).setup(), false);
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, next).setup().get();
        RecyclerView list = languages.findViewById(R.id.mRvLanguages);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.lang_array).length, list.getAdapter().getItemCount());
        // Position 3 of lang_array is the entry saved as "es".
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        languages.findViewById(R.id.mImgDone).performClick();
        // One second of clock lets the Done handler start Home.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("es", PreferenceHelper.getInstance(app).getString("selected_language", ""));

        // Home's own starts are cleared so runSplash sees only the splash's next screen.
        shadowOf(app).clearNextStartedActivities();
        next = runSplash(Robolectric.buildActivity(AppSplashActivity.class).setup(), false);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backLeavesTheAppAndNoScreenOpensLater() {
        // pressed while the ad answer and the timer are still pending
        ActivityController<AppSplashActivity> splash = Robolectric.buildActivity(AppSplashActivity.class).create();
        // No activity may be started once back has finished the splash.
        assertNull(runSplash(splash, true));
        assertTrue(splash.get().isFinishing());
    }

    /** A Home the system destroyed (not left through the exit sheet) must not keep a new start on the splash. */
    @Test
    public void aDestroyedHomeDoesNotKeepTheSplashUp() {
        // Marks the language as chosen, so the splash should go to Home.
        PreferenceHelper.getInstance(app).putBoolean("language_selected_first_time", true);
        // Home goes through its full lifecycle to destroy, as when the system ends it.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        // The intents Home started are cleared before the splash runs.
        shadowOf(app).clearNextStartedActivities();
        Intent next = runSplash(Robolectric.buildActivity(AppSplashActivity.class).setup(), false);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
