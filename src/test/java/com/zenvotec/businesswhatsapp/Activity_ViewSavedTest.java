/*
 * Checks that Activity_ViewSaved gathers saved files from two folders named by app_name: one under
 * the public Pictures directory and one at the root of external storage. It lists them newest
 * first by last-modified time. When there are none, it sets no adapter and shows the no_items
 * toast. Storage is marked mounted first, and each start builds a new activity that reads the
 * folders when it is created.
 */
package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import app.pager.DownloadAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Activity_ViewSavedTest {

    private Activity_ViewSaved start() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(Activity_ViewSaved.class, new Intent(app, Activity_ViewSaved.class)).setup().get();
    }

    @Test
    public void listsBothFoldersNewestFirstOrSaysNoItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity_ViewSaved empty = start();
        assertNull(((RecyclerView) empty.findViewById(R.id.saved_recycler_view)).getAdapter());
        assertEquals(empty.getString(R.string.no_items), ShadowToast.getTextOfLatestToast());

        String appName = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        File root = new File(Environment.getExternalStorageDirectory(), appName);
        // The times are 1,000,000, 3,000,000 and 2,000,000 ms, and the files are created out of
        // order across both folders. So the expected order newest, middle, older can only come
        // from sorting by time, not by folder or creation order.
        File older = save(pictures, "older.jpg", 1_000_000L);
        File newest = save(root, "newest.jpg", 3_000_000L);
        File middle = save(pictures, "middle.mp4", 2_000_000L);

        DownloadAdapter adapter = (DownloadAdapter) ((RecyclerView) start().findViewById(R.id.saved_recycler_view)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals(newest, adapter.items.get(0));
        assertEquals(middle, adapter.items.get(1));
        assertEquals(older, adapter.items.get(2));
    }

    /**
     * Creates the folder and an empty file, then sets its last-modified time to the given
     * milliseconds.
     */
    private static File save(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(time);
        return file;
    }
}
