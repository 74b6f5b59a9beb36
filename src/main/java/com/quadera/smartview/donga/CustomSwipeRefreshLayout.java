/*
 * Swipe-to-refresh container that stops claiming a touch once it drifts sideways past the system
 * touch slop. Horizontal drags stay with the child, while vertical pulls still reach the refresh
 * gesture.
 */
package com.quadera.smartview.donga;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private float startX;
    private int touchSlop;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // 좌우 스크롤 방지
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = MotionEvent.obtain(event).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 16, a move from x=100 to x=120 exceeds it and is left uncaptured;
                // smaller drifts go on to the parent logic.
                if (Math.abs(event.getX() - startX) > touchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
