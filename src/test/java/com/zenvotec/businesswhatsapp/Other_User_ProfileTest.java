/*
 * Opens Other_User_Profile for a given uid against a fresh StandIn server in each test. It checks
 * the user's posts arriving in pages (10, then 14 in all), paging that carries on after a failed
 * page and after a refresh, the no-posts view, and reporting a post. StandIn serves from a
 * per-test copy of its data file, so a test can edit that file to change what later requests
 * return. Answers arrive on other threads, which is why every check waits through StandIn.waitFor.
 */
package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvotec.businesswhatsapp.adapter.PostsAdapter;

import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Other_User_ProfileTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // selectedPostId is static. Resetting it keeps a selection made in one test from carrying
        // into the next.
        PostsAdapter.selectedPostId = null;
    }

    @After
    public void tearDown() {
        // close() stops the server and restores the earlier proxy selector, so later tests are not
        // routed to a closed port.
        standIn.close();
    }

    private static Other_User_Profile open(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Other_User_Profile.class).putExtra("uid", uid);
        return Robolectric.buildActivity(Other_User_Profile.class, intent).setup().get();
    }

    /**
     * Waits until the adapter exists and holds exactly count items. If that total is never
     * reached, waitFor's assertion fails, so the count given is checked exactly.
     */
    private static RecyclerView postsOf(Other_User_Profile profile, int count) throws InterruptedException {
        RecyclerView posts = profile.findViewById(R.id.recycler_view);
        StandIn.waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == count);
        return posts;
    }

    @Test
    public void showsTheUsersFirstPageAndTheNextOnScroll() throws Exception {
        Other_User_Profile profile = open("u1");
        RecyclerView posts = postsOf(profile, 10);
        assertEquals("Asha Rao", ((TextView) profile.findViewById(R.id.bigTitle)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.no_post).getVisibility());

        // Position 9 is the last of the first ten posts. Reaching it asks for the next page, which
        // brings the total to 14.
        posts.scrollToPosition(9);
        postsOf(profile, 14);
        assertEquals("Night train", profile.postsArray.getJSONObject(13).getString("caption"));
    }

    @Test
    public void pagingGoesOnAfterAFailedPageAndAfterARefresh() throws Exception {
        Other_User_Profile profile = open("u1");
        RecyclerView posts = postsOf(profile, 10);
        View loading = profile.findViewById(R.id.tv_loading);
        // With the server stopped, the page-2 request fails. The loading view going back to GONE
        // marks the end of that failed request.
        standIn.stopServer(); // page 2 asked while the server is down, then again once it is back
        posts.scrollBy(0, 100000);
        StandIn.waitFor(() -> loading.getVisibility() == View.GONE);
        standIn.close();
        // The new StandIn becomes the default proxy again, so the app's next request reaches it
        // even though its port differs. The small upward scroll fires the scroll listener, and
        // page 2 is asked for once more.
        standIn = new StandIn();
        posts.scrollBy(0, -10);
        postsOf(profile, 14);
        assertEquals("Night train", profile.postsArray.getJSONObject(13).getString("caption"));

        // All 14 posts are already loaded. The wait only confirms that any request this scroll
        // started has ended.
        posts.scrollBy(0, 100000); // past the last page
        StandIn.waitFor(() -> loading.getVisibility() == View.GONE);
        // A refresh starts over from the first page, so the count drops back to 10. Scrolling must
        // still load page two, which shows the paging state was reset.
        profile.onRefresh();
        postsOf(profile, 10).scrollBy(0, 100000);
        postsOf(profile, 14);

        // Keeps every line except post lines that hold the tab-delimited field u1, so the next
        // refresh finds no posts for this user.
        Files.write(standIn.data, Files.readAllLines(standIn.data).stream() // the user's posts deleted on the server
                .filter(line -> !(line.startsWith("post") && line.contains("\tu1\t"))).collect(Collectors.toList()));
        profile.onRefresh();
        StandIn.waitFor(() -> profile.findViewById(R.id.no_post).getVisibility() == View.VISIBLE);
        // Once the no-posts view shows, the list must also hold no item views.
        assertEquals(0, posts.getChildCount());
    }

    @Test
    public void saysNoPostsOnlyForAUserWithoutAny() throws Exception {
        // u3 has no post lines in the data file. Once the name has loaded, the no-posts view must
        // be visible.
        Other_User_Profile profile = open("u3");
        StandIn.waitFor(() -> "Carla Diaz".contentEquals(((TextView) profile.findViewById(R.id.bigTitle)).getText()));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.no_post).getVisibility());
    }

    @Test
    public void aReportReachesTheStandInsStore() throws Exception {
        RecyclerView posts = postsOf(open("u1"), 10);
        // Position 2 is the third post shown. The click opens the reason dialog, and item 0 of its
        // list is picked.
        posts.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        StandIn.waitFor(() -> "Report Sent".equals(ShadowToast.getTextOfLatestToast()));
        // The stored line is tab separated: the word report, the reporting user "guest", the post
        // id p3 and the chosen reason.
        assertTrue(Files.readAllLines(standIn.data).contains("report\tguest\tp3\tSpam"));

        // The same report sent to a stopped server must end with the retry toast rather than the
        // success one.
        standIn.stopServer(); // a report that can't be sent says so
        posts.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        StandIn.waitFor(() -> "Something went wrong, please retry".equals(ShadowToast.getTextOfLatestToast()));
    }
}
