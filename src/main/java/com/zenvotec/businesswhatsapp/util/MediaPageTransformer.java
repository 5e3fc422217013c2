/*
 * Fades ViewPager pages according to their distance from the centre during a swipe.
 */
package com.zenvotec.businesswhatsapp.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a media page out as it slides away and in as it slides into place.
 */
public class MediaPageTransformer implements ViewPager.PageTransformer {

    /**
     * Halfway across, position 0.5 gives alpha 0.5; beyond ±1 the clamp holds alpha at 0.
     */
    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the page in place, -1 and 1 for the pages fully off either side.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
