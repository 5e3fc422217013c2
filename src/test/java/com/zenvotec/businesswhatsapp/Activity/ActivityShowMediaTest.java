/*
 * Robolectric tests of the media viewer: they build its intent with FILES_LIST, POSITION, path and
 * IS_OLDER, start it, and check that the pager opens at POSITION and that the title tracks the
 * current page. One test uses real files made by sampleFiles; the other passes document Uri path
 * strings as the Status tab sends them. The looper is idled after each page change so that the
 * title update has run before it is read.
 */
package com.zenvotec.businesswhatsapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.ViewPagerFixed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityShowMediaTest {

    @Before
    public void setUp() {
        // Cleared so that preferences from an earlier test are not reused.
        PreferenceHelper.instance = null;
    }

    /**
     * Writes each name as a small file holding "sample <name>" in the app's "Statues" folder and
     * returns the absolute paths in argument order; mkdirs does nothing if the folder already
     * exists.
     */
    static ArrayList<String> sampleFiles(Context context, String... names) throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "Statues");
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("sample " + name).getBytes());
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void opensAtPosition_titleFollowsThePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> files = sampleFiles(context, "a.jpg", "b.jpg", "c.mp4");
        Intent intent = new Intent(context, ActivityShowMedia.class)
                .putStringArrayListExtra("FILES_LIST", files)
                .putExtra("POSITION", 1)
                .putExtra("path", files.get(1))
                .putExtra("IS_OLDER", true);
        // IS_OLDER true marks the files as ones from outside the current status folder.
        ActivityShowMedia activity = Robolectric.buildActivity(ActivityShowMedia.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPagerFixed pager = activity.findViewById(R.id.mViewPagerFixed);
        TextView title = activity.findViewById(R.id.mTvTitle);
        // POSITION 1 opens the viewer on b.jpg.
        assertEquals(1, pager.getCurrentItem());
        // The title is passed as the message, so a failure shows what it was.
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("b.jpg"));

        // Moving forward to page 2 and back to page 0 checks that the title follows both ways.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("c.mp4"));
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("a.jpg"));
    }

    @Test
    public void currentStatusesFromTheTree_titleNamesEachPage() {
        // Entries as the Status tab lists them under scoped storage: the path part of each document Uri.
        String tree = "/tree/primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses/document/primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        // These entries are Uri path strings, not files on disk.
        ArrayList<String> files = new ArrayList<>();
        files.add(tree + "s1.jpg");
        files.add(tree + "s2.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityShowMedia.class)
                .putStringArrayListExtra("FILES_LIST", files)
                .putExtra("POSITION", 0)
                .putExtra("path", files.get(0))
                .putExtra("IS_OLDER", false);
        ActivityShowMedia activity = Robolectric.buildActivity(ActivityShowMedia.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.mTvTitle);
        // For these entries the title is the whole entry string.
        assertEquals(files.get(0), title.getText().toString());
        ((ViewPagerFixed) activity.findViewById(R.id.mViewPagerFixed)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(files.get(1), title.getText().toString());
    }
}
