/*
 * Finds a fragment's element inside a category reached by an index path from the arguments.
 * configureFromArguments reads the path and an index within that category after the superclass has
 * read its own keys. getCategory resolves the path through the manager once and caches it, with an
 * empty path meaning the root category. initializeElement tries the unique id first and falls back
 * to the index inside that category.
 */
package com.brilalio.content.ui.fragment;

import android.os.Bundle;

import com.brilalio.content.ICategorizedContentElement;
import com.brilalio.content.ICategorizedContentManager;
import com.brilalio.content.IContentCategory;

/**
 * A ContentFragment whose element is looked up inside a category given by an index path.
 */
public abstract class ContentCategoryFragment<ElementClass extends ICategorizedContentElement,
                                              CategoryClass extends IContentCategory<ElementClass>,
                                              ManagerClass extends ICategorizedContentManager<CategoryClass, ElementClass>>
        extends ContentFragment<ElementClass, ManagerClass> {


    /**
     * Argument key for the int array path of child indices from the root category down.
     */
    public static final String EXTRA_KEY_CATEGORY_INDEX_PATH = "nudge.categoryIndexPath";
    //Position of the element inside its category
    public static final String EXTRA_KEY_ELEMENT_INDEX_IN_CATEGORY = "nudge.elementIndexInCategory";

    /**
     * Empty means the root category; getCategory reads it, so configureFromArguments must have set
     * it first.
     */
    protected int[] categoryIndexPath;

    @Override
    protected void configureFromArguments(Bundle arguments) {
        super.configureFromArguments(arguments);
        // With no arguments or no manager, the path stays unset.
        if(arguments != null && getManager() != null) {
            if(arguments.containsKey(EXTRA_KEY_CATEGORY_INDEX_PATH)) {
                categoryIndexPath = arguments.getIntArray(EXTRA_KEY_CATEGORY_INDEX_PATH);
            }else {
                // No path given resolves to the root category.
                categoryIndexPath = new int[]{ };
            }

            if(arguments.containsKey(EXTRA_KEY_ELEMENT_INDEX_IN_CATEGORY)) {
                // Overwrites any index the superclass read, so elementIndex now counts within the
                // category rather than the whole manager.
                elementIndex = arguments.getInt(EXTRA_KEY_ELEMENT_INDEX_IN_CATEGORY);
            }
        }
    }

    protected ICategorizedContentManager<CategoryClass, ElementClass> getCategorizedManager() {
        return super.getManager();
    }

    /**
     * Resolved once; a later change to categoryIndexPath does not re-resolve it while this value
     * is non-null.
     */
    private transient CategoryClass category;
    protected CategoryClass getCategory() {
        if(category == null) {
            if(categoryIndexPath.length == 0) {
                category = getCategorizedManager().getRootCategory();
            }else {
                category = getCategorizedManager().getCategory(categoryIndexPath);
            }
        }
        return category;
    }

    @Override
    protected ElementClass initializeElement() {
        // The superclass finds the element by its unique id. Otherwise, or when that returns null,
        // the index is looked up in the category.
        ElementClass e = (elementUniqueId != null) ? super.initializeElement() : null;
        if(e == null) {
            CategoryClass category = getCategory();
            if(category != null) {
                // The index is the one from EXTRA_KEY_ELEMENT_INDEX_IN_CATEGORY, or the
                // superclass's index or -1 when that key is absent.
                e = category.elementAt(elementIndex);
            }
        }
        return e;
    }
}
