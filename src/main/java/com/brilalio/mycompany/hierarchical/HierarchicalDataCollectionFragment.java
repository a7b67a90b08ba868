/*
 * Pages through the children of one hierarchical element, one tab per child, each showing the
 * child's own display fragment. configureFromArguments reads the element's navigation path, and
 * initializeElement resolves it through the manager. linkViewsAndControllers then selects the
 * remembered page, starts the manager's extra data download, applies company colors and decides
 * whether to show the title strip. Of the manager update callbacks, only completion of the main
 * data does anything: it starts the extra data download.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.brilalio.content.IUpdatableManager;
import com.brilalio.content.IUpdatableManagerListener;
import com.brilalio.content.ui.fragment.ContentFragment;
import com.brilalio.content.ui.fragment.ContentPagerFragment;
import com.brilalio.mycompany.R;

import org.weltalor.download.Download;
import org.weltalor.view.ViewUtils;

public class HierarchicalDataCollectionFragment
        extends ContentPagerFragment<HierarchicalElement, HierarchicalManager, ContentFragment<HierarchicalElement, HierarchicalManager>>
        implements IUpdatableManagerListener<IUpdatableManager<HierarchicalElement>> {

    /**
     * This stays null when the fragment gets no arguments, and initializeElement then passes null
     * to the manager's path lookup.
     */
    protected int[] elementPath = null;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_feed_detail;
    }

    @Override
    protected void configureFromArguments(Bundle arguments) {
        super.configureFromArguments(arguments);
        if(arguments!=null) {
            // path of the element whose children are shown as pages
            elementPath = arguments.getIntArray(HierarchicalElementFragment.EXTRA_KEY_ELEMENT_PATH);
        }
    }

    @Override
    protected HierarchicalElement initializeElement() {
        return getManager().getElementForPath(elementPath);
    }

    @Override
    public void onPageSelected(int position) {
        pagerMixin.onPageSelected(position);
        // linkViewsAndControllers reopens the pager on the index recorded here.
        elementIndex = position;
    }

    @Override
    public FragmentPagerAdapter initializePagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // The page count and titles are read from the element on each call, so they follow
                // its current child list.
                return getElement().getChildren().size();
            }

            @Override
            public Fragment getItem(int position) {
                return initializeContentFragment(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles may be null or empty; the title strip is hidden below when every child's
                // title is.
                return getElement().getChildAt(position).getValidTitle();
            }
        };
    }

    @Override
    protected void linkViewsAndControllers(View rootView, Bundle extras) {
        super.linkViewsAndControllers(rootView, extras);

        // Passing false jumps to the page without a scroll animation.
        pagerMixin.getViewPager().setCurrentItem(elementIndex, false);

        // starts downloading extra data
        getManager().beginExtraDataDownload();

        ViewUtils.SetBackgroundDrawable(rootView, getManager().getCompany().getBackgroundColor().getDrawable());

        // shows tab strip only if some of the articles have valid titles
        boolean showTitleStrip = false;
        // The loop stops at the first child with a non-empty valid title. For example, titles
        // null, empty and a name show the strip, while titles that are all null or empty hide it.
        for(HierarchicalElement child : getElement().getChildren()) {
            String title = child.getValidTitle();
            if(title!=null && title.length()>0) {
                showTitleStrip = true;
                break;
            }
        }

        if(showTitleStrip) {
            ViewUtils.SetBackgroundDrawable(pagerMixin.getTitleStrip(), getManager().getCompany().getHeaderColor().getDrawable());
            pagerMixin.setTitleStripVisibility(View.VISIBLE);
        } else {
            pagerMixin.setTitleStripVisibility(View.GONE);
        }
    }

    @Override
    public void onContentManagerStartsUpdate(IUpdatableManager<HierarchicalElement> manager) {

    }

    @Override
    public void onContentManagerCompletedMainData(IUpdatableManager<HierarchicalElement> manager) {
        // Once the main data is in, the extra data download starts, as it also does when the views
        // are linked.
        manager.beginExtraDataDownload();
    }

    @Override
    public void onContentManagerFailedMainData(IUpdatableManager<HierarchicalElement> manager) {

    }

    @Override
    public void onContentManagerExtraDataStarts(IUpdatableManager<HierarchicalElement> manager) {

    }

    @Override
    public void onContentManagerExtraDataDownloadFinished(IUpdatableManager<HierarchicalElement> manager, Download download) {

    }

    @Override
    public void onContentManagerExtraDataReachedRate(IUpdatableManager<HierarchicalElement> manager, float rate) {

    }

    @Override
    public void onContentManagerExtraDataCompleted(IUpdatableManager<HierarchicalElement> manager) {

    }

    @Override
    public void onContentManagerExtraDataCompletedWithErrors(IUpdatableManager<HierarchicalElement> manager) {

    }

    @Override
    protected ContentFragment<HierarchicalElement, HierarchicalManager> initializeContentFragment(int position) {
        HierarchicalElement child = getElement().getChildAt(position);
        // each page shows the child's own display fragment
        return child.getDisplayFragment();
    }
}
