package com.aurelhubert.niceweather.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Custom view pager view.
 */
public class NiceWeatherViewPager extends ViewPager {
    private boolean isPagingEnabled = true;
    private int childId;

    public NiceWeatherViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging disabled, touches are not consumed, so swiping does not change pages.
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The nested pager's request disallows interception up its parent chain, so this pager
        // leaves the gesture to it.
        if (this.childId > 0) {
            ViewPager v = (ViewPager) findViewById(this.childId);
            if (v != null)
                v.requestDisallowInterceptTouchEvent(true);
        }
        // With paging disabled, the gesture is never intercepted and stays with the children.
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Set the id of a nested view pager that keeps its touch events.
     *
     * @param id Nested view pager
     */
    public void setChildId(int id) {
        // The id is looked up in this pager's subtree. Zero, or an id not found there, is ignored.
        this.childId = id;
    }

    public void setPagingEnabled(boolean enable) {
        isPagingEnabled = enable;
    }
}
