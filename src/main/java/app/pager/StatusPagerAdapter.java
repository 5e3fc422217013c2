/*
 * Supplies a pager with three tabs: status, saved and settings. Each tab's fragment is a new
 * instance from getItem, and each title comes from a string resource.
 */
package app.pager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.welvadex.WelvaDexFragment;
import app.welvadex.SettingsFragment;
import app.welvadex.StatusTabFragment;

import com.zenvotec.businesswhatsapp.R;

import java.util.ArrayList;
import java.util.List;

public class StatusPagerAdapter extends FragmentPagerAdapter {

    private AppCompatActivity activity;

    private final List<Fragment> fragments = new ArrayList<>();

    public StatusPagerAdapter(FragmentManager fragmentManager, AppCompatActivity activity) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every page as changed whenever the adapter is
        // notified.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position == 0)
            return activity.getString(R.string.status);
        else if (position == 1)
            return activity.getString(R.string.saved_story);
        else
            return activity.getString(R.string.settings);

    }

    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter calls this only when no fragment for that position is already in
        // the manager, so new instances are made only for pages not yet created.
        switch (position) {
            case 0:
                return new StatusTabFragment();

            case 1:
                return new WelvaDexFragment();

            case 2:
                return new SettingsFragment();

            // Reached only for positions above 2, which getCount never yields.
            default:
                return fragments.get(position);
        }
    }
}
