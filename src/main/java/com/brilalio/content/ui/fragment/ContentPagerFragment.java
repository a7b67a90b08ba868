/*
 * Pages through every element of a content manager, one child fragment per page. The pager's view
 * setup and scroll callbacks are handed to a PagerMixin. Child fragments come from the subclass
 * through an adapter built here. elementIndex follows the current page: it starts from the
 * arguments, picks the first page shown when the views are linked, and changes on each page
 * selection. initializeElement reads the element at that index.
 */
package com.brilalio.content.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;
import com.brilalio.content.ui.FragmentContentManagerPagerAdapter;
import com.brilalio.pager.IPagerUserInterface;
import com.brilalio.pager.PagerMixin;
import com.brilalio.utils.R;

/**
 * A pager fragment that shows the elements of a content manager, one child fragment per page.
 */
public abstract class ContentPagerFragment<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<ElementClass>,
        ChildFragmentClass extends ContentFragment<ElementClass, ManagerClass>>
        extends ContentFragment<ElementClass, ManagerClass>
        implements IPagerUserInterface {

    protected PagerMixin pagerMixin;

    @Override
    protected void configureFromArguments(Bundle arguments) {
        super.configureFromArguments(arguments);
        // Created while arguments are configured, before loadViews and the other view steps that
        // call into it.
        pagerMixin = new PagerMixin(this);
    }

    @Override
    protected void loadViews(View view, Bundle instanceState) {
        super.loadViews(view, instanceState);
        // The mixin finds its pager inside the user_interface_pager layout.
        pagerMixin.onLoadViews(view);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.user_interface_pager;
    }

    @Override
    protected void loadViewControllers(Bundle instanceState) {
        super.loadViewControllers(instanceState);
        pagerMixin.onLoadViewControllers();
    }

    @Override
    protected void linkViewsAndControllers(View view, Bundle instanceState) {
        super.linkViewsAndControllers(view, instanceState);
        pagerMixin.onLinkViewsAndControllers();
        // Opens on the page given by the arguments, without a scroll animation.
        pagerMixin.getViewPager().setCurrentItem(elementIndex, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pagerMixin.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pagerMixin.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        pagerMixin.onPageSelected(position);
        // Keeps elementIndex on the page being shown, so a later linking of the views opens that
        // same page.
        elementIndex = position;
    }

    @Override
    protected ElementClass initializeElement() {
        // Looks up by index only; a unique id from the arguments is not used here.
        return (elementIndex >= 0) ? getManager().elementAt(elementIndex) : null;
    }

    @Override
    public FragmentPagerAdapter initializePagerAdapter() {
        // Anonymous adapter over the manager; each page's fragment comes from
        // initializeContentFragment with that page's position.
        FragmentPagerAdapter adapter = new FragmentContentManagerPagerAdapter<ElementClass, ManagerClass, ChildFragmentClass>(getChildFragmentManager(), getActivity(), getManager(), managerKey) {
            @Override
            protected ChildFragmentClass createFragment(int position) {
                return ContentPagerFragment.this.initializeContentFragment(position);
            }
        };
        return adapter;
    }

    /**
     * Builds the child fragment for the page at elementIndex.
     */
    protected abstract ChildFragmentClass initializeContentFragment(int elementIndex);
}
