package app.welvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvotec.businesswhatsapp.Activity.ActivityShowMedia;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import host.TestDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class OldStatusListFragmentTest {

    private Context context;
    private TimeZone zone;
    private File archive;
    private File live;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        context = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        OldStatusListFragment.selectionActionMode = null;
        AppConstants.shareMessage = "";
        AppConstants.saveFolderPath = new File(context.getCacheDir(), "saved").getAbsolutePath();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        archive = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalFilesDir(null) : context.getFilesDir(), "Statues");
        live = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A copy in the archive, modified about noon the given number of days ago (a later name is older). */
    private File archived(String name, int daysAgo) throws Exception {
        File file = new File(archive, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DAY_OF_YEAR, -daysAgo);
        file.setLastModified(noon.getTimeInMillis() - name.charAt(0) * 1000L);
        return file;
    }

    private OldStatusListFragment show(int index) {
        OldStatusListFragment fragment = new OldStatusListFragment();
        Bundle args = new Bundle();
        args.putInt("INDEX", index);
        fragment.setArguments(args);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle(fragment);
        return fragment;
    }

    /** Lets LoadFilesTask (and any BackgroundTask) finish, then lays the list out. */
    private void settle(OldStatusListFragment fragment) {
        View progress = fragment.getView().findViewById(R.id.mProgressBar);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) break;
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Object> rows(OldStatusListFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.mRvStatus);
        return list.getAdapter() == null ? new ArrayList<>() : ((app.pager.OldStatusAdapter) list.getAdapter()).items;
    }

    private static View tile(OldStatusListFragment fragment, int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.mRvStatus);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void action(int id) {
        activity.getWindow().getDecorView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabListsArchiveNewestFirstUnderDayHeadersWithoutLiveStatuses() throws Exception {
        OldStatusListFragment fragment = show(0);
        View noData = fragment.getView().findViewById(R.id.mRlNoData);
        assertEquals(View.VISIBLE, noData.getVisibility());

        File a = archived("a.jpg", 0);
        File b = archived("b.jpg", 2);
        File c = archived("c.jpg", 2);
        File d = archived("d.jpg", 5);
        archived("v.mp4", 0);
        archived(".nomedia", 0);
        archived("still.jpg", 1);
        live.mkdirs();
        new File(live, "still.jpg").createNewFile();

        fragment.onRefresh();
        settle(fragment);
        assertEquals(Arrays.asList(a, "2 days ago", b, c, "5 days ago", d), rows(fragment));
        assertEquals(View.GONE, noData.getVisibility());
    }

    @Test
    public void openSendsTheTappedFileIndexIntoFilesList() throws Exception {
        archived("a.jpg", 0);
        archived("b.jpg", 2);
        File c = archived("c.jpg", 2);
        OldStatusListFragment images = show(0);
        tile(images, 3).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityShowMedia.class.getName(), viewer.getComponent().getClassName());
        assertEquals(c.getAbsolutePath(), viewer.getStringExtra("path"));
        assertEquals(c.getAbsolutePath(), viewer.getStringArrayListExtra("FILES_LIST").get(viewer.getIntExtra("POSITION", -1)));

        archived("x.mp3", 0);
        File y = archived("y.mp3", 3);
        OldStatusListFragment audio = show(2);
        tile(audio, 2).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerCustomActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(y.getAbsolutePath(), player.getStringArrayListExtra("FILES_LIST").get(player.getIntExtra("POSITION", -1)));
    }

    @Test
    public void selectionIsSharedAndDownloaded() throws Exception {
        archived("a.jpg", 0);
        File b = archived("b.jpg", 2);
        File c = archived("c.jpg", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        OldStatusListFragment fragment = show(0);

        tile(fragment, 2).performLongClick();
        tile(fragment, 3).performClick();
        assertEquals("2", OldStatusListFragment.selectionActionMode.getTitle().toString());
        action(R.id.mItemShare);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).toString().endsWith("/b.jpg"));
        assertTrue(streams.get(1).toString().endsWith("/c.jpg"));
        assertEquals(null, OldStatusListFragment.selectionActionMode);

        tile(fragment, 3).performLongClick();
        action(R.id.mItemDownload);
        settle(fragment);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppConstants.saveFolderPath, c.getName()).exists());
        assertFalse(new File(AppConstants.saveFolderPath, b.getName()).exists());

        // A file where the save folder should be: the copy fails, and the retry toast says so.
        File blocked = new File(context.getCacheDir(), "blocked");
        Files.write(blocked.toPath(), new byte[0]);
        AppConstants.saveFolderPath = blocked.getAbsolutePath();
        ShadowToast.reset();
        tile(fragment, 2).performLongClick();
        action(R.id.mItemDownload);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.retry), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndTheirTiles() throws Exception {
        File a = archived("a.jpg", 0);
        File b = archived("b.jpg", 2);
        OldStatusListFragment fragment = show(0);

        tile(fragment, 0).performLongClick();
        tile(fragment, 2).performClick();
        action(R.id.mItemDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvOk).performClick();
        settle(fragment);

        assertFalse(a.exists());
        assertFalse(b.exists());
        for (Object row : rows(fragment)) assertFalse(row instanceof File);
        assertTrue(rows(fragment).isEmpty()); // no day header left over either
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.mRlNoData).getVisibility());
        assertEquals(context.getString(R.string.img_vid_deleted), ShadowToast.getTextOfLatestToast());
    }
}
