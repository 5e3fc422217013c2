/*
 * Calls NotificationsWorker.doWork with hand-built WorkerParameters. The worker must copy each
 * file in the default status folder into an archive folder named "Statues" and delete archive
 * files older than seven days, keeping newer ones. The archive location is chosen as the test
 * chooses it: the app's external files directory when storage is mounted, otherwise its internal
 * files directory. doWork returns success before the copying ends, so the test polls until the
 * stale file is gone before checking the results.
 */
package com.zenvotec.businesswhatsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import host.StatusDocumentsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NotificationsWorkerTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, computed as long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    // The default status folder (no "SELECTED_WP" chosen).
    private static final String LIVE = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
    }

    @Test
    public void runCopiesStatusesIntoArchiveAndDropsCopiesOlderThanSevenDays() throws Exception {
        File live = new File(Environment.getExternalStorageDirectory(), LIVE);
        write(new File(live, "s1.jpg"), "image");
        write(new File(live, "s2.mp4"), "video");
        File archive = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalFilesDir(null) : context.getFilesDir(), "Statues");
        File stale = write(new File(archive, "old.jpg"), "old");
        // Nine days is past the seven-day limit, so old.jpg must be deleted. week.jpg, at six
        // days, must stay.
        stale.setLastModified(System.currentTimeMillis() - 9 * DAY);
        File kept = write(new File(archive, "week.jpg"), "week");
        kept.setLastModified(System.currentTimeMillis() - 6 * DAY);
        // Scoped storage (SDK 35): the statuses are read through the tree the user granted.
        StatusDocumentsHost.install(context);

        // Runnable::run is a direct executor, so anything handed to it runs on the calling thread.
        // The run attempt count and generation are 0, and the remaining collaborators are left
        // null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertEquals(ListenableWorker.Result.success(), new NotificationsWorker(context, params).doWork());

        // The copy and the pruning run on BackgroundTask's thread; pruning comes last.
        for (int i = 0; i < 500 && stale.exists(); i++) Thread.sleep(10);
        assertFalse(stale.exists());
        assertTrue(kept.exists());
        assertEquals("image", new String(Files.readAllBytes(new File(archive, "s1.jpg").toPath())));
        assertEquals("video", new String(Files.readAllBytes(new File(archive, "s2.mp4").toPath())));
    }

    /**
     * Creates missing parent directories first. The file is returned so the caller can set its
     * modification time.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }
}
