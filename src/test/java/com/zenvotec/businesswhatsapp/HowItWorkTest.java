/*
 * Launches HowItWork with the "fromstart" extra set each way. It checks that the pager has two
 * pages and the TabLayout has a tab for each. The Up arrow must appear, and finish the activity,
 * only when the screen was not opened with "fromstart" true.
 */
package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HowItWorkTest {

    /**
     * Passes an explicit intent so that onCreate can read the boolean extra. setup() drives the
     * activity through create, start and resume before it is returned.
     */
    private HowItWork start(boolean fromStart) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowItWork.class).putExtra("fromstart", fromStart);
        return Robolectric.buildActivity(HowItWork.class, intent).setup().get();
    }

    @Test
    public void showsTheStepsWithTabsAndUpOnlyWhenNotFromStart() {
        HowItWork how = start(false);
        ViewPager pager = how.findViewById(R.id.photos_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) how.findViewById(R.id.tabLayout)).getTabCount());
        // Masking with DISPLAY_HOME_AS_UP isolates that one flag from the other display options,
        // so the result is either the flag itself or 0.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, how.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        how.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(how.isFinishing());

        // A second launch with "fromstart" true must leave the flag cleared.
        assertEquals(0, start(true).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
