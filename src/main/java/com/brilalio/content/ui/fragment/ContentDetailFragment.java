package com.brilalio.content.ui.fragment;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

/**
 * A content fragment that shows a single element in detail.
 */
public abstract class ContentDetailFragment<ElementClass extends IContentElement, ManagerClass extends IContentManager<ElementClass>>
        extends ContentFragment<ElementClass, ManagerClass> {
}
