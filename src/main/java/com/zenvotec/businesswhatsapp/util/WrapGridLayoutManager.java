/*
 * Turns off predictive item animations and catches IndexOutOfBoundsException thrown during layout,
 * logging it so a failed layout pass does not crash.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapGridLayoutManager extends GridLayoutManager {
    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the predictive pre-layout pass, so item changes
        // use simple animations.
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // index errors thrown during layout are ignored
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The stack trace is only logged; children may stay partly laid out until the next
            // layout pass.
            e.printStackTrace();
        }
    }
}
