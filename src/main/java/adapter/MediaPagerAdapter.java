/*
 * Builds the pages of a swipeable media viewer from a list of file paths. getItem makes a fresh
 * MediaViewFragment with its arguments, while instantiateItem, which the pager calls for every
 * page it shows, attaches the save-confirmation callback to whatever fragment the base class
 * returns. The paths, the start index and the older flag are fixed at construction and read on
 * each call, so a change to the list's size must be announced to the pager.
 */
package adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.util.ArrayList;

import app.welvadex.MediaViewFragment;

/**
 * One MediaViewFragment per entry of filePaths, with the arguments it reads: "path", "IS_CURRENT"
 * (the page the screen opens at) and "IS_OLDER". Every page it hands out gets the ready listener,
 * so a finished save is confirmed as the app's other saves are.
 */
public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private final Activity activity;
    private final ArrayList<String> filePaths;
    private final int currentIndex;
    private final boolean isOlder;

    public MediaPagerAdapter(FragmentManager fm, Activity activity, ArrayList<String> filePaths, int currentIndex, boolean isOlder) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page in view; neighbouring pages
        // that the pager keeps alive stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.filePaths = filePaths;
        this.currentIndex = currentIndex;
        this.isOlder = isOlder;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        MediaViewFragment fragment = new MediaViewFragment();
        Bundle args = new Bundle();
        args.putString("path", filePaths.get(position));
        // Exactly one page gets true: opening at index 2 of five paths marks page 2 alone.
        args.putBoolean("IS_CURRENT", position == currentIndex);
        args.putBoolean("IS_OLDER", isOlder);
        fragment.setArguments(args);
        return fragment;
    }

    // Also reached for pages the manager restored, which getItem never built.
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The cast holds as long as getItem builds nothing but MediaViewFragment.
        MediaViewFragment fragment = (MediaViewFragment) super.instantiateItem(container, position);
        // The callback is set again on every call, replacing any earlier one, and shows the toast
        // and dialog on the activity given at construction.
        fragment.setCallback(rootView -> {
            Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_LONG).show();
            StatusFileUtil.showDownloadSuccessDialog(activity);
        });
        return fragment;
    }

    @Override
    public int getCount() {
        // Read live from the caller's list, so the page count follows that list.
        return filePaths.size();
    }
}
