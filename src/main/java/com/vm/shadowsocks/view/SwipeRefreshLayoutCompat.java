/*
 * Tracks each gesture from its down event and stops intercepting once the finger has moved further
 * across than down, past the touch slop. Until then, events go through SwipeRefreshLayout's own
 * intercept logic.
 */
package com.vm.shadowsocks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that leaves mainly horizontal drags to its children (horizontal lists,
 * pagers) instead of starting a refresh.
 */
public class SwipeRefreshLayoutCompat extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean draggingHorizontally;

    public SwipeRefreshLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The platform's scaled slop, in pixels, below which a move is not a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Each new gesture starts undecided.
                draggingHorizontally = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged horizontal, none of its later moves are intercepted.
                if (draggingHorizontally) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - startX);
                float dy = Math.abs(ev.getY() - startY);
                // E.g. slop 16, dx 30, dy 10: horizontal, left to the child; dx 10, dy 30 falls
                // through to super, which may start a refresh.
                if (dx > touchSlop && dx > dy) {
                    draggingHorizontally = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
