/*
 * Handles a click on a categorized list by reading the clicked row from the list adapter. It asks
 * the subclass for a fragment for that element or category and pushes it onto the parent
 * NavigationFragment. The fragment must be nested in a NavigationFragment, and a click otherwise
 * throws. getElementFragment and getCategoryFragment are the subclass hooks.
 */
package com.brilalio.content.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.brilalio.NavigationFragment;
import com.brilalio.content.ICategorizedContentElement;
import com.brilalio.content.ICategorizedContentManager;
import com.brilalio.content.IContentCategory;
import com.brilalio.content.IContentElement;
import com.brilalio.content.ui.IContentViewItem;

/**
 * A categorized list that pushes the fragment of the clicked element or category
 * onto its parent NavigationFragment.
 */
public abstract class AbstractCategorizedContentListFragment<ElementClass extends ICategorizedContentElement,
        CategoryClass extends IContentCategory<ElementClass>,
        ManagerClass extends ICategorizedContentManager<CategoryClass, ElementClass>,
        ElementViewClass extends IContentViewItem<ElementClass>,
        CategoryViewClass extends IContentViewItem<CategoryClass>,
        CategoryFragmentClass extends ContentCategoryFragment<ElementClass, CategoryClass, ManagerClass>,
        ElementFragmentClass extends ContentFragment<ElementClass, ManagerClass>>
        extends AbstractCategorizedContentDisplayListFragment<ElementClass, CategoryClass, ManagerClass, ElementViewClass, CategoryViewClass> {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Null when this fragment is not nested, which fails the instanceof check and reaches the
        // exception.
        Fragment fragment = getParentFragment();
        if(fragment instanceof NavigationFragment) {
            // The click position indexes the adapter directly, so categories come before elements
            // as the adapter lays them out.
            IContentElement contentElement = listAdapter.getItem(i);
            // An item that is neither an element nor a category is ignored and nothing is pushed.
            if(contentElement instanceof ICategorizedContentElement) {
                ElementFragmentClass elementFragment = getElementFragment((ElementClass) contentElement);
                ((NavigationFragment) fragment).pushFragment(elementFragment);
            }else if(contentElement instanceof IContentCategory) {
                CategoryFragmentClass categoryFragment = getCategoryFragment((CategoryClass) contentElement);
                ((NavigationFragment) fragment).pushFragment(categoryFragment);
            }
        }else {
            // Thrown on click rather than on attach, so a wrongly nested fragment only fails when
            // a row is tapped.
            throw new IllegalStateException("The parent fragment of a ContentListFragment must be a NavigationFragment");
        }
    }

    /**
     * Builds the fragment pushed for a clicked category.
     */
    protected abstract CategoryFragmentClass getCategoryFragment(CategoryClass contentElement);
    /**
     * Builds the fragment pushed for a clicked element.
     */
    protected abstract ElementFragmentClass getElementFragment(ElementClass contentElement);
}
