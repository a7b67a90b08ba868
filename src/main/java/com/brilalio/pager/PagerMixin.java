/*
 * Holds the pager pieces for its interface across three steps that must run in order: onLoadViews
 * finds the views, onLoadViewControllers gets the adapter, and onLinkViewsAndControllers joins
 * them. Linking earlier would meet a null pager or set a null adapter.
 */
package com.brilalio.pager;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brilalio.utils.R;

/**
 * The pager part of an IPagerUserInterface: it finds the ViewPager (id pager) and its title strip
 * (id pager_title_strip) in the layout, takes the interface's adapter and reports page changes to
 * the interface. The interface calls each step from its own lifecycle step of the same name.
 */
public class PagerMixin {

    protected final IPagerUserInterface userInterface;
    protected ViewPager viewPager;
    protected PagerTitleStrip titleStrip;
    protected FragmentPagerAdapter pagerAdapter;

    public PagerMixin(IPagerUserInterface userInterface) {
        this.userInterface = userInterface;
    }

    public ViewPager getViewPager() { return viewPager; }

    public PagerTitleStrip getTitleStrip() { return titleStrip; }

    /**
     * Needs onLoadViews first and a title strip in the layout; otherwise titleStrip is null.
     */
    public void setTitleStripVisibility(int visibility) {
        titleStrip.setVisibility(visibility);
    }

    public void onLoadViews(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        titleStrip = (PagerTitleStrip) rootView.findViewById(R.id.pager_title_strip);
    }

    public void onLoadViewControllers() {
        // A later call replaces the adapter held here, but the pager keeps the old one until
        // onLinkViewsAndControllers runs again.
        pagerAdapter = userInterface.initializePagerAdapter();
    }

    public void onLinkViewsAndControllers() {
        viewPager.setAdapter(pagerAdapter);
        // setOnPageChangeListener keeps a single listener, so this replaces any listener set
        // before on the same pager.
        viewPager.setOnPageChangeListener(userInterface);
    }

    /*
     * Page callbacks, forwarded by the interface; the mixin itself needs none of them.
     */

    public void onPageScrollStateChanged(int state) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    public void onPageSelected(int position) {}
}
