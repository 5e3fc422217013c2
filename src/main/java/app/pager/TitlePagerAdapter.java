/*
 * Maps the Status tab's titles to ViewPager2 pages. The last position always becomes the 7 Days
 * list, and every earlier position becomes a current-status list whose kind is that position. Only
 * the number of titles is read, so the titles must be added in the order the branches below
 * expect.
 */
package app.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.welvadex.HomeStatusListFragment;
import app.welvadex.OldStatusListFragment;

import java.util.ArrayList;

/**
 * The Status tab's pages, one per title: Images, Video, [Audio] list the current statuses of the
 * folder (HomeStatusListFragment), and the last title, 7 Days, is OldStatusListFragment.
 */
public class TitlePagerAdapter extends FragmentStateAdapter {

    private final ArrayList<String> titles;
    private final String folderName;

    public TitlePagerAdapter(Fragment host, ArrayList<String> titles, String folderName) {
        super(host);
        this.titles = titles;
        this.folderName = folderName;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment page;
        Bundle args = new Bundle();
        // With the titles Images, Video, 7 Days the size is 3: position 2 is the 7 Days page, and
        // 0 and 1 are lists of images and videos.
        if (position == titles.size() - 1) {
            // 7 Days: INDEX 0 (images) is the archive kind it lists.
            page = new OldStatusListFragment();
            args.putInt("INDEX", 0);
        } else {
            // 0 images, 1 video, 2 audio: the order StatusTabFragment adds the titles in.
            page = new HomeStatusListFragment();
            args.putInt("INDEX", position);
            args.putString("SELECTED_WP", folderName);
        }
        page.setArguments(args);
        return page;
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
