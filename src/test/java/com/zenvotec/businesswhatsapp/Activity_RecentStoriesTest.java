/*
 * Starts Activity_RecentStories with an "isbz" extra of 1. It checks that a StatusTabFragment
 * fills the frme container, carries that value as its "isbz" argument, and has its view created
 * once the main looper is idled.
 */
package com.zenvotec.businesswhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.welvadex.StatusTabFragment;

import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity_RecentStoriesTest {

    @Test
    public void showsTheStatusListWithIsbzInFrme() {
        // Reset so no preference helper from an earlier test is reused.
        PreferenceHelper.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_RecentStories.class).putExtra("isbz", 1);
        Activity_RecentStories recent = Robolectric.buildActivity(Activity_RecentStories.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        Fragment shown = recent.getSupportFragmentManager().findFragmentById(R.id.frme);
        assertTrue(shown instanceof StatusTabFragment);
        assertEquals(1, shown.getArguments().getInt("isbz"));
        assertNotNull(shown.getView());
    }
}
