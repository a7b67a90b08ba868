/*
 * Extends the list fragment only by listening to row clicks, and leaves onItemClick to subclasses.
 */
package com.brilalio.content.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilalio.content.ICategorizedContentElement;
import com.brilalio.content.ICategorizedContentManager;
import com.brilalio.content.IContentCategory;
import com.brilalio.content.ui.IContentViewItem;

/**
 * A list of categories and elements of a categorized manager; a click on a row reaches
 * onItemClick.
 */
public abstract class AbstractCategorizedContentDisplayListFragment<ElementClass extends ICategorizedContentElement,
        CategoryClass extends IContentCategory<ElementClass>,
        ManagerClass extends ICategorizedContentManager<CategoryClass, ElementClass>,
        ElementViewClass extends IContentViewItem<ElementClass>,
        CategoryViewClass extends IContentViewItem<CategoryClass>>
        extends AbstractContentDisplayListFragment<ElementClass, ManagerClass, ElementViewClass>
        implements AdapterView.OnItemClickListener {

    @Override
    protected void linkViewsAndControllers(View rootView, Bundle arguments) {
        // The superclass call must come first: it finds the ListView and sets its adapter, and
        // listView is null before that.
        super.linkViewsAndControllers(rootView, arguments);
        // The fragment itself is the listener, so every row click reaches its onItemClick.
        listView.setOnItemClickListener(this);
    }
}
