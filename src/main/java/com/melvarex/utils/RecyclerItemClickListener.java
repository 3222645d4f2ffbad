/*
 * Turns touches on a RecyclerView into item click and long-click callbacks without taking over its
 * scrolling. Each intercepted event records the RecyclerView and the child under the finger and is
 * then fed to a gesture detector. A tap reports the child recorded for its final event, while a
 * long press looks the child up again from the press coordinates. Both report only children that
 * map to a real adapter position.
 */
package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This class allows to set a click listener on a recycler view's
 * items.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetectorCompat mGestureDetector;
    private OnRecycledItemClickListener mListener;
    /**
     * This is overwritten on every intercepted event, so a tap uses the child under the up event
     * that completed it.
     */
    private View childView;
    private RecyclerView recyclerView;

    public interface OnRecycledItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (childView != null && mListener != null) {
                    // Children being removed or not yet bound report NO_POSITION, and taps on them
                    // are dropped.
                    int itemPosition = recyclerView.getChildAdapterPosition(childView);

                    if (itemPosition != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(childView, itemPosition);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View v = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (v != null && mListener != null) {
                    int itemPosition = recyclerView.getChildAdapterPosition(v);

                    if (itemPosition != RecyclerView.NO_POSITION) {
                        mListener.onItemLongClick(v, itemPosition);
                    }
                }

                super.onLongPress(e);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        childView = rv.findChildViewUnder(e.getX(), e.getY());
        recyclerView = rv;
        mGestureDetector.onTouchEvent(e);
        // Returning false keeps scrolling and the children's own click handling working, because
        // this listener only watches the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
