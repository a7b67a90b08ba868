/*
 * Serves rows from a cached list instead of asking the manager each time, and swaps that list
 * between all elements and the results of a search. Each swap calls notifyDataSetChanged so the
 * list redraws.
 */
package com.brilalio.content.ui;

import android.content.Context;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

import java.util.List;

/**
 * A ContentAdapter that can show either all elements or the results of a search.
 */
public abstract class SearchableContentAdapter<ModelClass extends IContentElement,
        ContentManagerClass extends IContentManager<ModelClass>,
        ViewClass extends IContentViewItem<ModelClass>>
        extends ContentAdapter<ModelClass, ContentManagerClass, ViewClass> {


    /**
     * Rows currently shown; showAllElements or showSearch replace the whole list.
     */
    private List<ModelClass> cachedModels;

    public List<ModelClass> getCachedModels() {
        return cachedModels;
    }

    public SearchableContentAdapter(Context context, ContentManagerClass manager) {
        super(context, manager);
        // Starts with every element, so rows appear before any search runs.
        cachedModels = manager.allElements();
    }

    @Override
    public int getCount() {
        return cachedModels.size();
    }

    @Override
    public IContentElement getItem(int i) {
        return cachedModels.get(i);
    }

    public void showAllElements() {
        // Reads the manager again, so the rows reflect its current elements rather than the list
        // taken at construction.
        cachedModels = manager.allElements();
        notifyDataSetChanged();
    }

    public void showSearch(String[] searchTerms) {
        // The subclass decides what matches; the list it returns becomes the rows as it is.
        cachedModels = performSearch(searchTerms);
        notifyDataSetChanged();
    }

    protected abstract List<ModelClass> performSearch(String[] searchTerms);
}
