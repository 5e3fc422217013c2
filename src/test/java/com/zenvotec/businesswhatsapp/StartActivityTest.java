/*
 * Checks StartActivity against StandIn. The grid must list the server's apps without this app's
 * own entry, and a tap must open that app's store link. A second launch the same day must show the
 * stored list with the server stopped, and rl_start must lead to MainActivity. When the server
 * cannot be reached, the not-found view must show and the grid must get no adapter.
 */
package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /**
     * A null convertView makes the adapter inflate a fresh row, so the name can be read without
     * the grid being laid out.
     */
    private static String nameAt(GridView grid, int position) {
        View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(R.id.tv_app_name)).getText().toString();
    }

    @Test
    public void showsTheStandInsAppsAndKeepsThemForTheDay() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        GridView grid = start.findViewById(R.id.gv_apps);
        // The adapter is set only once the server's answer has been handled.
        StandIn.waitFor(() -> grid.getAdapter() != null);
        // this app's own entry is left out
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Quick Tasks", nameAt(grid, 1));

        // Position 1 and id 1 select the second listed app. Its store intent is then read from the
        // shadow.
        grid.performItemClick(null, 1, 1);
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals("market://details?id=com.example.quicktasks", store.getDataString());

        // a second start the same day shows the stored list without asking the server
        standIn.stopServer();
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Photo Notes", nameAt((GridView) again.findViewById(R.id.gv_apps), 0));
        again.findViewById(R.id.rl_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saysNotFoundWhenTheServerCannotBeReached() throws Exception {
        standIn.stopServer();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        StandIn.waitFor(() -> start.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
        // Nothing was loaded, so no adapter is ever set on the grid.
        assertNull(((GridView) start.findViewById(R.id.gv_apps)).getAdapter());
    }
}
