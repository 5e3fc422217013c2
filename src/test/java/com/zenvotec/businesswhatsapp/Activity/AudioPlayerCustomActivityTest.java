/*
 * Drives the audio player activity under Robolectric, using status tracks written to emulated
 * external storage and registered with ShadowMediaPlayer so they can be prepared. setUp resets the
 * shared static state the player reads (the preference singleton, the share message and the save
 * folder) and empties the download folder, so each download check finds exactly one new copy. The
 * tests start the activity with the intent extras the older-status list uses, click its controls
 * and idle the main looper so posted work runs. They then read the title, the icon, the seek bar,
 * toasts and dialogs, and count timer threads by name to check that progress timers end with their
 * track and with the screen.
 */
package com.zenvotec.businesswhatsapp.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import host.TestDevice;

/** The audio player, and the download success dialog its Download opens. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerCustomActivityTest {

    private Application app;
    /**
     * Public Downloads subfolder named by fold_name, where Download puts its copies; downloadOne
     * expects exactly one file here after each click.
     */
    private File downloads;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance keeps a helper from an earlier test from being reused, so a
        // review flag saved there does not carry over.
        PreferenceHelper.instance = null;
        AppConstants.shareMessage = "";
        // Set directly because this activity is started on its own, without the home screen that
        // otherwise fills it in.
        AppConstants.saveFolderPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.fold_name)).getPath();
        downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getString(R.string.fold_name));
        // listFiles returns null while the folder does not exist yet, as on a first run, so the
        // loop is guarded.
        File[] old = downloads.listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /** An archived status track the media player can prepare. */
    private File track(String name) throws Exception {
        // Tracks go into the statuses folder of external storage, where the player reads archived
        // statuses.
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Each file holds its own name's bytes, so a downloaded copy can be matched to its
            // source byte for byte.
            out.write(name.getBytes());
        }
        // MediaInfo(5000, 0) means a 5000 ms duration and no preparation delay. It is registered
        // under both the plain path and the file Uri, so the shadow knows the track whichever way
        // the player sets its data source.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), info);
        return f;
    }

    /** Opened as the older-status list opens it. */
    private AudioPlayerCustomActivity open(File... files) {
        return start(files).get();
    }

    /**
     * Returns the controller rather than the activity so a test can later drive pause, stop and
     * destroy itself. IS_URI false marks the list as plain file paths, and POSITION 0 starts on
     * the first one.
     */
    private ActivityController<AudioPlayerCustomActivity> start(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        Intent intent = new Intent(app, AudioPlayerCustomActivity.class).putStringArrayListExtra("FILES_LIST", paths)
                .putExtra("IS_URI", false).putExtra("POSITION", 0).putExtra("IS_OLDER", true).putExtra("IS_FROM_DOWNLOAD", false);
        ActivityController<AudioPlayerCustomActivity> controller = Robolectric.buildActivity(AudioPlayerCustomActivity.class, intent).setup();
        // Runs the main-looper work posted during setup, so the first track is prepared and
        // playing before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The progress timers' threads, after a second at most for those cancelled to end. */
    private static int timers(int expected) throws InterruptedException {
        for (int i = 0; ; i++, Thread.sleep(20)) {
            int alive = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) alive++;
            if (alive <= expected || i == 50) return alive;
        }
    }


    private static String text(AudioPlayerCustomActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(AudioPlayerCustomActivity a) {
        // Returns the resource id the play/pause drawable was built from, so icons can be compared
        // with R.drawable ids instead of drawable instances.
        return shadowOf(((ImageView) a.findViewById(R.id.mImgPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private byte[] downloadOne(AudioPlayerCustomActivity a) throws Exception {
        a.findViewById(R.id.mImgDownloadFile).performClick();
        // TestDevice.drain runs before the folder is listed, so the copy is expected to be
        // finished by then.
        TestDevice.drain();
        File[] copies = downloads.listFiles();
        assertEquals(1, copies.length);
        byte[] bytes = Files.readAllBytes(copies[0].toPath());
        // The copy is deleted so the next call again sees exactly one file.
        copies[0].delete();
        return bytes;
    }

    @Test
    public void playsPausesMovesBetweenTracks_andDownloadCopiesThePlayingOne() throws Exception {
        File a = track("a.mp3");
        File b = track("b.mp3");
        AudioPlayerCustomActivity player = open(a, b);
        assertEquals("a.mp3", text(player, R.id.mTvMusicName));
        // Opening starts playback, so the button shows pause; one tap pauses it and the play icon
        // appears.
        assertEquals(R.drawable.ic_pause_with_border, icon(player));
        player.findViewById(R.id.mImgPlayPause).performClick();
        assertEquals(R.drawable.ic_play_with_border, icon(player));

        // Next moves to b and starts it playing even though a was paused.
        player.findViewById(R.id.mImgNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", text(player, R.id.mTvMusicName));
        assertEquals(R.drawable.ic_pause_with_border, icon(player));
        // The copy holds "b.mp3" bytes, so Download copies the track that is playing now, not the
        // one the screen opened with.
        assertArrayEquals("b.mp3".getBytes(), downloadOne(player));
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The rating bar is present because no review has been recorded yet; Done closes the
        // dialog before the next step.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.mRatingBar));
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvDone).performClick();

        player.findViewById(R.id.mImgPrevious).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.mp3", text(player, R.id.mTvMusicName));
        assertArrayEquals("a.mp3".getBytes(), downloadOne(player));
    }

    /** A track's length is read once it is prepared, however long that takes; no progress timer outlives its track or the screen. */
    @Test
    public void slowTrackShowsItsLength_andLeavingEarlyStopsEverything() throws Exception {
        File a = track("a.mp3");
        File b = track("b.mp3");
        // This replaces b's Uri entry with a 65000 ms duration and a 1000 ms preparation delay, so
        // b's length is known only once the looper passes one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(b)), new ShadowMediaPlayer.MediaInfo(65000, 1000));
        // Baseline of timer threads already alive, taken before this activity starts.
        int before = timers(Integer.MAX_VALUE);
        ActivityController<AudioPlayerCustomActivity> controller = start(a, b);
        AudioPlayerCustomActivity player = controller.get();
        player.findViewById(R.id.mImgNext).performClick();
        // Two seconds covers the one-second preparation delay. 65000 ms is 65 s, which the screen
        // shows as 1:05, and the seek bar's maximum becomes the raw millisecond count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:05", text(player, R.id.mTvTotalTime));
        assertEquals(65000, ((SeekBar) player.findViewById(R.id.mSeekbar)).getMax());
        // Only one timer is added over the baseline: b's. The one started for a ended when Next
        // was pressed.
        assertEquals(before + 1, timers(before + 1));

        // Previous starts a again and the screen is left at once. After back, one more second of
        // looper time and the full teardown, the count must fall back to the baseline.
        player.findViewById(R.id.mImgPrevious).performClick();
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop().destroy();
        assertEquals(before, timers(before));
    }

    /** Taps the n-th of the five stars of the dialog's rating bar. */
    private static void rate(View bar, int stars) {
        // A bar in a Robolectric dialog may never have been laid out. A width of 0 would put every
        // tap at x = 0, so it is measured and laid out at 500 by 100 first.
        if (bar.getWidth() == 0) {
            bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 500, 100);
        }
        // Centre of the chosen star. For 2 stars on a 500 px bar: 500 / 5 * 1.5 = 150.
        float x = bar.getWidth() / 5f * (stars - 0.5f);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        // Idling 100 ms lets the rating listener's posted work run before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void lowRatingOpensFeedbackMail_andTheRatingRowIsHiddenNextTime() throws Exception {
        AudioPlayerCustomActivity player = open(track("a.mp3"));
        StatusFileUtil.showDownloadSuccessDialog(player);
        // Two stars sends a chooser wrapping a SENDTO mailto intent to AppConstants.supportEmail.
        // It also dismisses the dialog and stores IS_REVIEW_GIVEN.
        rate(ShadowDialog.getLatestDialog().findViewById(R.id.mRatingBar), 2);

        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(AppConstants.supportEmail, mail.getData().getSchemeSpecificPart());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("IS_REVIEW_GIVEN", false));

        // With the flag stored, a second success dialog hides both the rating bar and its title.
        StatusFileUtil.showDownloadSuccessDialog(player);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.mRatingBar).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.mTvRateTitle).getVisibility());
    }

    /** Without Play the in-app review cannot start, and the code falls back to the store page. */
    @Test
    public void highRatingAsksForTheReview_andFallsBackToTheStorePage() throws Exception {
        AudioPlayerCustomActivity player = open(track("a.mp3"));
        StatusFileUtil.showDownloadSuccessDialog(player);
        rate(ShadowDialog.getLatestDialog().findViewById(R.id.mRatingBar), 5);

        // The review request answers asynchronously, so this polls for up to about two seconds. It
        // idles the main looper each time so the completion callback can start the store activity.
        Intent store = null;
        for (int i = 0; i < 100 && store == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            store = shadowOf(player).getNextStartedActivity();
        }
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenvotec.businesswhatsapp", store.getData().toString());
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("IS_REVIEW_GIVEN", false));
    }
}
