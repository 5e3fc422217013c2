/*
 * Opens Activity_Singlemedia with three empty files listed under "filesls" and the second one's
 * path under "path". It checks that the pager holds all three and opens on the page whose file
 * matches that path, index 1 here. Then it moves to the last page and checks that the back view
 * finishes the activity.
 */
package com.zenvotec.businesswhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Activity_SinglemediaTest {

    @Test
    public void opensAtPathAndBackCloses() throws Exception {
        PreferenceHelper.instance = null;
        ArrayList<String> files = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            // The files only need to exist; an empty file is enough for the pager to count it.
            file.createNewFile();
            files.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Singlemedia.class)
                .putStringArrayListExtra("filesls", files).putExtra("path", files.get(1));
        Activity_Singlemedia single = Robolectric.buildActivity(Activity_Singlemedia.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        ViewPager pager = single.findViewById(R.id.pager_single);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        // Idling after the page change lets the new page's work run before back is pressed.
        shadowOf(getMainLooper()).idle();

        single.findViewById(R.id.back).performClick();
        assertTrue(single.isFinishing());
    }
}
