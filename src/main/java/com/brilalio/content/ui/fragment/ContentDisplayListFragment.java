package com.brilalio.content.ui.fragment;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;
import com.brilalio.content.ui.IContentViewItem;

/**
 * A plain list of a manager's elements, without pull to refresh.
 */
public abstract class ContentDisplayListFragment<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<ElementClass>,
        ViewClass extends IContentViewItem<ElementClass>>
        extends AbstractContentDisplayListFragment<ElementClass, ManagerClass, ViewClass> {
}
