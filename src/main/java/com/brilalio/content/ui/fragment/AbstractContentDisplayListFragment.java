/*
 * Splits list setup across three hooks: the adapter is built in loadViewControllers, the ListView
 * is found in loadViews, and linkViewsAndControllers joins them. Each hook runs after its
 * superclass step.
 */
package com.brilalio.content.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;
import com.brilalio.content.ui.ContentAdapter;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.utils.R;

/**
 * A content fragment that lists elements in a ListView with id list, through the adapter that
 * initializeAdapter builds. The layout comes from the subclass.
 */
public abstract class AbstractContentDisplayListFragment<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<ElementClass>,
        ViewClass extends IContentViewItem<ElementClass>>
        extends ContentFragment<ElementClass, ManagerClass> {

    protected ListView listView;
    protected ContentAdapter<ElementClass, ManagerClass, ViewClass> listAdapter;

    @Override
    protected void loadViewControllers(Bundle arguments) {
        super.loadViewControllers(arguments);
        listAdapter = initializeAdapter();
    }

    @Override
    protected void loadViews(View rootView, Bundle arguments) {
        super.loadViews(rootView, arguments);
        // The layout must hold a ListView with id list from com.brilalio.utils.R; otherwise
        // listView is null and setAdapter fails.
        listView = (ListView) rootView.findViewById(R.id.list);
    }

    @Override
    protected void linkViewsAndControllers(View rootView, Bundle arguments) {
        super.linkViewsAndControllers(rootView, arguments);
        // Needs both listAdapter and listView, so this must run after loadViewControllers and
        // loadViews.
        listView.setAdapter(listAdapter);
    }

    protected abstract ContentAdapter<ElementClass, ManagerClass, ViewClass> initializeAdapter();
}
