/*
 * Turns touches on a RecyclerView into item click and long-press callbacks by passing intercepted
 * events to a GestureDetector. A tap is reported from onInterceptTouchEvent when the detector
 * signals a completed single tap. A long press is reported from the detector's own callback, which
 * looks up the child under the press point.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the child under the finger, passing rv.getChildAdapterPosition for that child. It
 * never consumes events.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
        void onItemLongClick(View view, int pos);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener= listener;
        gestureDetector=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the finger-up of
                // a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child= recyclerView.findChildViewUnder(e.getX(),e.getY());
                if(child!=null && RecyclerItemClickListener.this.listener!=null)
                {
                    // The position is RecyclerView.NO_POSITION (-1) when the adapter position of
                    // the child is not known.
                    RecyclerItemClickListener.this.listener.onItemLongClick(child,recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child=rv.findChildViewUnder(e.getX(),e.getY());
        // The && order means the detector sees events only over a child and while a listener is
        // set, so a gesture begun between items never reaches it.
        if(child!=null && listener!=null && gestureDetector.onTouchEvent(e))
        {
            listener.onItemClick(child,rv.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
