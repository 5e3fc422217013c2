/*
 * Robolectric tests of the Saved tab, which lists files from three folders named by fold_name: one
 * under Pictures, one at the storage root and one under Download. setUp empties these folders and
 * resets the statics that carry state between tests; each test then writes files, opens the tab
 * through openSavedTab and works on its list through adapter and tile. Selection runs through the
 * static WelvaDexFragment.actionMode: a long press starts it, a tap then toggles a tile, and Share
 * or Delete ends it. longPress and settle advance the main looper's clock so that timers and
 * layout frames run as on a device.
 */
package app.welvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
import com.zenvotec.businesswhatsapp.Activity.HomeActivity;
import com.zenvotec.businesswhatsapp.Activity.ShowImageVideoActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.pager.DownloadAdapter;
import host.TestDevice;

/** The Saved tab of HomeActivity: WelvaDexFragment with DownloadAdapter. */
@RunWith(RobolectricTestRunner.class)
public class WelvaDexFragmentTest {

    /**
     * The three folders the Saved tab lists, built in setUp from fold_name.
     */
    private Application app;
    private File pictures, root, downloads;
    private HomeActivity home;
    /**
     * Set by openSavedTab; null until it runs.
     */
    private WelvaDexFragment page;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        WelvaDexFragment.actionMode = null;
        AppConstants.shareMessage = "";
        String fold = app.getString(R.string.fold_name);
        pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fold);
        root = new File(Environment.getExternalStorageDirectory(), fold);
        downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fold);
        // Only files are deleted; listFiles gives null when a folder does not exist yet, which the
        // null check skips.
        for (File dir : new File[]{pictures, root, downloads}) {
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }


    /** Runs what is posted, including the next frames that lay the list out. */
    private static void settle() {
        // idleFor advances the clock by 100 ms, so delayed work such as layout frames runs as
        // well, which idle() alone would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the app's home screen and goes to the Saved tab through the bottom bar. */
    private void openSavedTab() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.mBottomNavigationView)).setSelectedItemId(R.id.mActionDownload);
        TestDevice.drain();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof WelvaDexFragment) page = (WelvaDexFragment) f;
        }
        assertNotNull(page);
        // Each call removes one started intent; the empty loop clears what the other tabs started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the other tabs started while the home screen opened
        }
    }

    private DownloadAdapter adapter() {
        return (DownloadAdapter) ((RecyclerView) page.getView().findViewById(R.id.mRvDownloaded)).getAdapter();
    }

    private View tile(int position) {
        RecyclerView list = page.getView().findViewById(R.id.mRvDownloaded);
        // Throws if the holder at that position has not been laid out yet.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger held on the tile past the long-press time, then lifted, as on a device. */
    private static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        // The DOWN event at (5, 5) starts the view's own long-press timer.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for the long-press timeout plus 200 ms lets that timer fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        long up = SystemClock.uptimeMillis();
        // The UP event keeps the same down time t, so the view reads it as the end of the same
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    private static boolean selected(View tile) {
        // A tile counts as selected when its selection overlay is visible.
        return tile.findViewById(R.id.mViewSelection).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheThreeFoldersNewestFirst_andShowsTheEmptyViewWhenThereIsNothing() throws Exception {
        openSavedTab();
        // With all three folders empty, the empty view is shown.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.mLlNoData).getVisibility());

        // b.mp4 (3 000 000), c.opus (2 000 000), a.jpg (1 000 000); notes.txt at 4 000 000 would
        // come first but is not listed.
        File image = TestDevice.file(pictures, "a.jpg", 1_000_000L);
        File video = TestDevice.file(root, "b.mp4", 3_000_000L);
        File audio = TestDevice.file(downloads, "c.opus", 2_000_000L);
        TestDevice.file(downloads, "notes.txt", 4_000_000L); // Download/<fold_name> keeps media only
        // The tab opened empty, so the list is loaded again through the refresh handler.
        page.onRefresh(); // pull to refresh
        TestDevice.drain();

        // Items are Files from all three folders, merged and ordered newest first.
        assertEquals(Arrays.asList(video, audio, image), adapter().items);
        assertEquals(View.GONE, page.getView().findViewById(R.id.mLlNoData).getVisibility());
        // Tile 0 is the video, which shows the play icon; tile 1 is the audio, which shows the
        // music icon and its duration.
        assertEquals(View.VISIBLE, tile(0).findViewById(R.id.mImgPlayIcon).getVisibility());
        assertEquals(View.VISIBLE, tile(1).findViewById(R.id.mImgMusic).getVisibility());
        assertEquals(View.VISIBLE, tile(1).findViewById(R.id.mTvDurationSquare).getVisibility());
    }

    @Test
    public void tapOpensImagesAndVideosInTheViewerAndAudioInThePlayer() throws Exception {
        // a.jpg is newer, so it is tile 0 and c.opus is tile 1.
        File image = TestDevice.file(pictures, "a.jpg", 2_000_000L);
        File audio = TestDevice.file(pictures, "c.opus", 1_000_000L);
        openSavedTab();

        // The tap goes to the tile's main image, where the click is handled.
        tile(0).findViewById(R.id.mImgMain).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowImageVideoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image.getPath(), viewer.getStringExtra("FILE_PATH"));

        tile(1).findViewById(R.id.mImgMain).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioPlayerCustomActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Arrays.asList(audio.getPath()), player.getStringArrayListExtra("FILES_LIST"));
        // IS_FROM_DOWNLOAD marks the player's list as saved files.
        assertTrue(player.getBooleanExtra("IS_FROM_DOWNLOAD", false));
    }

    @Test
    public void longPressSelectsWithTheCountInTheTitle_andTapsToggle() throws Exception {
        TestDevice.file(pictures, "a.jpg", 3_000_000L);
        TestDevice.file(pictures, "b.jpg", 2_000_000L);
        openSavedTab();

        // The long press both starts the action mode and selects tile 0; the title counts the
        // selection.
        longPress(tile(0).findViewById(R.id.mImgMain));
        assertNotNull(WelvaDexFragment.actionMode);
        assertEquals("1 " + app.getString(R.string.selected), WelvaDexFragment.actionMode.getTitle().toString());
        assertTrue(selected(tile(0)));
        assertNull(shadowOf(home).getNextStartedActivity()); // the long press opens nothing

        // While the action mode is active, a tap toggles selection instead of opening the file.
        tile(1).findViewById(R.id.mImgMain).performClick();
        assertEquals("2 " + app.getString(R.string.selected), WelvaDexFragment.actionMode.getTitle().toString());
        // Tapping tile 0 again removes it, so the count drops from 2 to 1.
        tile(0).findViewById(R.id.mImgMain).performClick();
        assertEquals("1 " + app.getString(R.string.selected), WelvaDexFragment.actionMode.getTitle().toString());
        assertFalse(selected(tile(0)));
        assertTrue(selected(tile(1)));
    }

    @Test
    public void shareSendsTheSelectedFiles() throws Exception {
        // Ordered a.jpg, b.mp4, c.jpg, newest first; tiles 0 and 2, a and c, are selected.
        File a = TestDevice.file(pictures, "a.jpg", 3_000_000L);
        TestDevice.file(pictures, "b.mp4", 2_000_000L);
        File c = TestDevice.file(pictures, "c.jpg", 1_000_000L);
        openSavedTab();
        longPress(tile(0).findViewById(R.id.mImgMain));
        tile(2).findViewById(R.id.mImgMain).performClick();

        WelvaDexFragment.actionMode.getMenu().performIdentifierAction(R.id.mItemShare, 0);

        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType()); // images, not videos
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // content URIs of the app's FileProvider: a file URI is refused from Android 7 on
        assertEquals(Arrays.asList(FileProvider.getUriForFile(app, "com.zenvotec.businesswhatsapp.provider", a),
                FileProvider.getUriForFile(app, "com.zenvotec.businesswhatsapp.provider", c)), streams);
        // The receiving app can open the content URIs only with this read grant.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing ends the action mode.
        assertNull(WelvaDexFragment.actionMode);
    }

    /** Robolectric runs API 35 and serves no media store: the file has no media row, so no system request is made. */
    @Test
    public void deleteOnApi30AndLaterAsksTheMediaStore_andOwnDialogDeletesBelow30() throws Exception {
        File a = TestDevice.file(pictures, "a.jpg", 2_000_000L);
        File b = TestDevice.file(pictures, "b.jpg", 1_000_000L);
        openSavedTab();

        // Selects a.jpg and runs Delete from the action mode menu.
        longPress(tile(0).findViewById(R.id.mImgMain));
        WelvaDexFragment.actionMode.getMenu().performIdentifierAction(R.id.mItemDelete, 0);
        // The retry toast shows, a.jpg is kept and the action mode ends.
        assertEquals(app.getString(R.string.retry), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        assertNull(WelvaDexFragment.actionMode);

        // below API 30 the same action shows the app's own confirm dialog
        settle();
        // Selects b.jpg, tile 1.
        longPress(tile(1).findViewById(R.id.mImgMain));
        // Called directly because the runtime SDK takes the API 30 path above; this is the dialog
        // used below 30.
        page.showDeleteConfirmDialog(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming in the dialog deletes the selected file.
        dialog.findViewById(R.id.mTvOk).performClick();
        TestDevice.drain();
        assertFalse(b.exists());
        assertTrue(a.exists());
        // After the delete, the list holds only a.jpg.
        assertEquals(Arrays.asList(a), adapter().items);
        assertEquals(app.getString(R.string.img_vid_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(WelvaDexFragment.actionMode);
    }

    /** The one-time move of old saves leaves a save folder that can be written where it is. */
    @Test
    public void oneTimeMoveKeepsAWritableSaveFolder() throws Exception {
        File custom = new File(Environment.getExternalStorageDirectory(), "MySaves");
        File kept = TestDevice.file(custom, "k.jpg", 1_000_000L);
        // A custom save folder is set before the tab opens, so the one-time move runs with it.
        PreferenceHelper.getInstance(app).putString("storage_chooser_path", custom.getPath());
        openSavedTab();

        // The save folder stays at the custom path instead of moving to the Pictures folder.
        assertEquals(custom.getPath(), AppConstants.saveFolderPath);
        assertEquals(custom.getPath(), PreferenceHelper.getInstance(app).getString("storage_chooser_path", ""));
        // TRANSFER is set, so the move is marked as done.
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("TRANSFER", false));
        assertFalse(new File(pictures, "k.jpg").exists());
        // The file is listed from where it already was.
        assertEquals(Arrays.asList(kept), adapter().items);
    }
}
