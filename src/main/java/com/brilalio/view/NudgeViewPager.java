/*
 * Horizontal pager that keeps swipes from enclosing pagers and scroll views while it has more than
 * one page, and lets a nested pager with several pages take the drag first. Touch handling finds
 * the scrolling ancestors anew on each event, and the swipe flag switches interception and
 * handling off together.
 */
package com.brilalio.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;

public class NudgeViewPager 
    extends ViewPager 
{
    private boolean ownSwipeEnabled = true;

    public boolean isSwipeEnabled() {
        return ownSwipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.ownSwipeEnabled = swipeEnabled;
    }

    public NudgeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result = true;
        // A nested pager counts as scrollable only when its adapter holds at least two pages,
        // whatever the drag direction dx; a single page or no adapter leaves the gesture to this
        // pager.
        if(v != this && v instanceof ViewPager) {
            PagerAdapter viewPagerInternalAdapter = ((ViewPager)v).getAdapter();
            if(viewPagerInternalAdapter != null)
            {
                int numItems = viewPagerInternalAdapter.getCount();
                if (numItems <= 1)
                    result = false;
            }
            else
                result = false;
        }
        else
            result = super.canScroll(v, checkV, dx, x, y);
        return result;
    }
	
    /**
     * Reused across events to avoid allocating, and cleared each time so it holds only the
     * ancestors found for the current event.
     */
    private final ArrayList<ViewGroup> parents = new ArrayList<ViewGroup>();

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        parents.clear();

        ViewParent vp = getParent();
        while (vp != null)
        {
            if(vp instanceof ViewPager || vp instanceof ScrollView)
                parents.add((ViewGroup) vp);
            vp = vp.getParent();
        }

        int countItems = 0;
        if(getAdapter() != null)
            countItems = getAdapter().getCount();

        if(ownSwipeEnabled && countItems > 1) {
            boolean disallowIntercept = false;
            // While a gesture is under way the ancestors are told not to intercept; ACTION_UP
            // sends false so they may intercept again afterward.
            if (ev.getAction() != MotionEvent.ACTION_UP) {
                disallowIntercept = true;
            }

            for (ViewGroup v : parents ) {
                v.requestDisallowInterceptTouchEvent(disallowIntercept);
            }

            super.onTouchEvent(ev);
            // Always the ViewPager handle the touch event.
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipes disabled, touches pass through to children and onTouchEvent returns false,
        // so dragging never turns pages.
        if (this.ownSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
