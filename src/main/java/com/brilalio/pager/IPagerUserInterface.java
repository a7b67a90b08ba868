/*
 * PagerMixin calls initializePagerAdapter in onLoadViewControllers and registers this interface as
 * the pager's page listener when linking.
 */
package com.brilalio.pager;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A user interface that shows pages through a PagerMixin. It hears the pager's page changes and
 * builds the pager's adapter.
 */
public interface IPagerUserInterface extends ViewPager.OnPageChangeListener {

    public FragmentPagerAdapter initializePagerAdapter();
}
