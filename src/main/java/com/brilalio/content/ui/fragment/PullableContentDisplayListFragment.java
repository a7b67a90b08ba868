/*
 * Adds pull-to-refresh to a content list. A pull starts a manager update, and the fragment listens
 * to that manager. When the main data succeeds or fails it shows a toast, refreshes the adapter
 * and ends the refresh indicator. The listener is added in linkViewsAndControllers and removed in
 * onDestroyView, so callbacks reach only a fragment with a view. The extra-data callbacks are
 * empty.
 */
package com.brilalio.content.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IUpdatableManager;
import com.brilalio.content.IUpdatableManagerListener;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.utils.R;

import org.weltalor.download.Download;
import org.weltalor.view.PullToRefreshListView;

/**
 * A content fragment that has PullToRefresh functionality, and uses an IUpdatableManager.
 */
public abstract class PullableContentDisplayListFragment<ElementClass extends IContentElement,
                                                         ManagerClass extends IUpdatableManager<ElementClass>,
                                                         ViewClass extends IContentViewItem<ElementClass>>
        extends AbstractContentDisplayListFragment<ElementClass, ManagerClass, ViewClass>
        implements PullToRefreshListView.OnRefreshListener, IUpdatableManagerListener<ManagerClass> {

    @Override
    protected void linkViewsAndControllers(View container, Bundle savedInstanceState) {
        super.linkViewsAndControllers(container, savedInstanceState);
        // Paired with the removal in onDestroyView.
        getUpdatableManager().addListener(this);
        getPullableListView().setOnRefreshListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed so the manager stops calling a fragment whose list view is gone.
        getUpdatableManager().removeListener(this);
    }

    protected IUpdatableManager<ElementClass> getUpdatableManager() {
        // getManager's type already satisfies IUpdatableManager through the ManagerClass bound.
        return getManager();
    }

    @Override
    protected void loadViews(View container, Bundle savedInstanceState) {
        super.loadViews(container, savedInstanceState);
        // The layout's list must be a PullToRefreshListView, or this cast fails; it is stored in
        // the base class's listView field so the base class uses the same view.
        PullToRefreshListView listView = (PullToRefreshListView) container.findViewById(R.id.list);
        this.listView = listView;
    }

    public void setPullEnabled(boolean enabled) {
        PullToRefreshListView lv = getPullableListView();
        // Null before the views are loaded, in which case the call does nothing.
        if(lv != null) {
            getPullableListView().setPullEnabled(enabled);
        }
    }

    @Override
    public int getLayoutResource() {
        // Layout that supplies R.id.list as a PullToRefreshListView.
        return R.layout.fragment_list_pull;
    }

    protected PullToRefreshListView getPullableListView() {
        return (PullToRefreshListView) listView;
    }

    @Override
    public void onRefresh() {
        // This starts a manager update. The outcome arrives through the main-data callbacks below,
        // which end the refresh indicator; an update that does not start ends it as a failure.
        if(!getUpdatableManager().update(true)) {
            // An update that does not start is reported through the failure handler, so the
            // indicator still ends and a failure toast shows.
            onContentManagerFailedMainData(getManager());
        }
    }

    @Override
    public void onContentManagerStartsUpdate(ManagerClass contentManager) {

    }

    @Override
    public void onContentManagerCompletedMainData(ManagerClass contentManager) {
        Activity activity = getActivity();
        // Callbacks can arrive while the fragment has no activity; nothing is done then, including
        // ending the indicator.
        if(activity != null) {
            Toast.makeText(activity, R.string.manager_update_success, Toast.LENGTH_SHORT).show();
            // Redraws the rows from the manager's updated data.
            listAdapter.notifyDataSetChanged();
            getPullableListView().onRefreshComplete();
        }
    }

    @Override
    public void onContentManagerFailedMainData(ManagerClass contentManager) {
        Activity activity = getActivity();
        if(activity != null) {
            Toast.makeText(activity, R.string.manager_update_fail, Toast.LENGTH_SHORT).show();
            listAdapter.notifyDataSetChanged();
            getPullableListView().onRefreshComplete();
        }
    }

    @Override
    public void onContentManagerExtraDataReachedRate(ManagerClass contentManager, float rate) {

    }

    @Override
    public void onContentManagerExtraDataCompleted(ManagerClass contentManager) {

    }

    @Override
    public void onContentManagerExtraDataCompletedWithErrors(ManagerClass contentManager) {

    }

    @Override
    public void onContentManagerExtraDataStarts(ManagerClass contentManager) {

    }

    @Override
    public void onContentManagerExtraDataDownloadFinished(ManagerClass contentManager, Download download) {

    }
}
