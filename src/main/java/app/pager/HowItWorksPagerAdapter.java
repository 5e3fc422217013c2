/*
 * Shows the how-it-works steps as plain views in a ViewPager. instantiateItem inflates and fills a
 * page, adds it to the container and returns the view itself as the page key. That is why
 * isViewFromObject compares by identity and destroyItem casts the key back to a View to remove it.
 */
package app.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zenvotec.businesswhatsapp.R;

import java.util.List;

import model.HowItWorkStep;

/**
 * One page per step, in list order, each inflated from item_how_it_work_step: the step's picture,
 * title and description.
 */
public class HowItWorksPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<HowItWorkStep> steps;

    public HowItWorksPagerAdapter(Context context, List<HowItWorkStep> steps) {
        this.context = context;
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page is inflated unattached so the addView below is the only add; with true, inflate
        // would return the container instead of the page.
        View page = LayoutInflater.from(context).inflate(R.layout.item_how_it_work_step, container, false);
        HowItWorkStep step = steps.get(position);
        ((ImageView) page.findViewById(R.id.mImgStep)).setImageDrawable(step.getImage());
        ((TextView) page.findViewById(R.id.mTvStepTitle)).setText(step.getTitle());
        ((TextView) page.findViewById(R.id.mTvStepDescription)).setText(step.getDescription());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Mirrors the addView in instantiateItem; without it, pages that the pager drops would
        // pile up in the container.
        container.removeView((View) object);
    }
}
