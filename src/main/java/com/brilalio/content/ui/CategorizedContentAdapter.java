/*
 * Lists a root category's child categories first and, optionally, its elements after them, in one
 * Android list adapter. Positions below the number of children map to categories, and later
 * positions map to elements offset by that number. getView uses the same split to pick which kind
 * of view to build and configure. View types 0 and 1 keep recycled views of the two kinds apart.
 * Subclasses supply the category view factory, and ContentAdapter's element factory builds the
 * element rows.
 */
package com.brilalio.content.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brilalio.content.ICategorizedContentElement;
import com.brilalio.content.ICategorizedContentManager;
import com.brilalio.content.IContentCategory;
import com.brilalio.content.IContentElement;

/**
 * A collective adapter content will have folders and elements joined.
 */
public abstract class CategorizedContentAdapter<ElementClass extends ICategorizedContentElement,
        CategoryClass extends IContentCategory<ElementClass>,
        ContentManagerClass extends ICategorizedContentManager<CategoryClass, ElementClass>,
        ElementViewClass extends IContentViewItem<ElementClass>,
        CategoryViewClass extends IContentViewItem<CategoryClass>>
        extends ContentAdapter<ElementClass, ContentManagerClass, ElementViewClass> {

    /**
     * Category whose children and elements fill the list; it is read again on every call, so rows
     * follow its current contents once the list is notified.
     */
    protected final CategoryClass rootCategory;
    /**
     * When false, getCount leaves the elements out, so only child categories are listed.
     */
    protected final boolean showElements;

    public boolean isShowElements() {
        return showElements;
    }

    public CategorizedContentAdapter(Context context, ContentManagerClass manager,
                                     CategoryClass rootCategory) {
        // Shows elements by default.
        this(context, manager, rootCategory, true);
    }

    public CategorizedContentAdapter(Context context, ContentManagerClass manager, CategoryClass rootCategory,
                                     boolean showElements) {
        super(context, manager);
        this.rootCategory = rootCategory;
        this.showElements = showElements;
    }

    @Override
    public int getCount() {
        // Example: 3 children and 5 elements give 8 rows, or 3 rows when showElements is false.
        int countElements = showElements? rootCategory.countElements() : 0;
        return rootCategory.countChildren() + countElements;
    }


    @Override
    public IContentElement getItem(int i) {
        // Rows 0 to cats-1 are child categories, and row i from cats onward is element i - cats;
        // with 3 children, row 4 is element 1.
        int cats = rootCategory.getChildren().size();
        if(i < cats) {
            return rootCategory.getChildren().get(i);
        }else {
            return rootCategory.getElements().get(i - cats);
        }
    }

    @Override
    public long getItemId(int i) {
        int cats = rootCategory.getChildren().size();
        // Every category row gets id 0 and every element row gets id 1.
        return (i < cats) ? 0 : 1;
    }

    /**
     * Categories (0) and elements (1) have views of their own kind, so a recycled view is only
     * handed back for a row of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < rootCategory.getChildren().size()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int cats = rootCategory.getChildren().size();
        View view;
        if(position < cats) {
            // The cast relies on getItemViewType, so a recycled view offered here was built for a
            // category row.
            CategoryViewClass categoryView = (CategoryViewClass) convertView;
            if(categoryView == null) {
                categoryView = initializeCategoryView(position);
            }
            // Configured on every call, recycled or new, because a recycled view still shows an
            // earlier row's data.
            configureCategoryView(categoryView, position, (CategoryClass) getItem(position));
            view = (View) categoryView;
        }else {
            ElementViewClass elementView = (ElementViewClass) convertView;
            if(elementView == null) {
                elementView = initializeElementView(position);
            }
            configureElementView(elementView, position, (ElementClass) getItem(position));
            view = (View) elementView;
        }
        return view;
    }

    protected void configureCategoryView(CategoryViewClass view, int position, CategoryClass element) {
        view.configure(position, element);
    }

    /**
     * Called only when there is no recycled view to reuse for a category row.
     */
    protected abstract CategoryViewClass initializeCategoryView(int position);
}
