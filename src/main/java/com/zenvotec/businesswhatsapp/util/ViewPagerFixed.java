/*
 * A ViewPager that drops any touch event on which the base pager throws IllegalArgumentException,
 * returning false as if the event went unhandled.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages: a pinch on a PhotoView page can hand the pager a pointer index
 * that is already gone, and ViewPager then throws IllegalArgumentException. Such an event is
 * dropped instead.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A dropped event loses that step of the gesture, but the pager and the app keep
            // running.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Interception also reads pointer positions, so the same exception can arise here;
            // returning false leaves the event to the child page.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
