/*
 * Backs an Android list with a content manager: the row count and items come from the manager by
 * index. getView reuses or creates a view, then binds the row's element to it through its
 * configure method. Subclasses supply initializeElementView, and configureElementView can be
 * overridden to change how a row is bound.
 */
package com.brilalio.content.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

/**
 * An auto configurable ListAdapter for ListViews that uses CustomViews with IContentViewItem
 * interface
 */
public abstract class ContentAdapter<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<? extends IContentElement>,
        ViewClass extends IContentViewItem<ElementClass>>
        extends BaseAdapter
        implements IContentAdapter<ElementClass, ManagerClass, ViewClass> {

    protected final Context context;
    /**
     * Source of the rows; getCount and getItem read it on each call.
     */
    protected final ManagerClass manager;

    public ContentAdapter(Context context, ManagerClass manager) {
        this.context = context;
        this.manager = manager;
    }

    @Override
    public int getCount() {
        return manager.count();
    }

    @Override
    public IContentElement getItem(int i) {
        return manager.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row gets id 0.
        return 0;
    }

    @Override
    public void freeMemory() {

    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is cast to ViewClass, since this adapter reports a single view type.
        ViewClass displayer = (ViewClass) view;
        if(displayer == null) {
            displayer = initializeElementView(i);
        }
        // Bound on every call because a recycled view still holds the previous row's element.
        configureElementView(displayer, i, (ElementClass) getItem(i));
        return (View) displayer;
    }

    protected void configureElementView(ViewClass view, int position,
                                              ElementClass element) {
        view.configure(position, element);
    }

    /**
     * Called only when no view is available for reuse.
     */
    protected abstract ViewClass initializeElementView(int position);
}
