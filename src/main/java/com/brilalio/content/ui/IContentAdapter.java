package com.brilalio.content.ui;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

/**
 * An adapter that shows the elements of a content manager in IContentViewItem views.
 */
public interface IContentAdapter<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<? extends IContentElement>,
        ViewClass extends IContentViewItem<ElementClass>> {

    /**
     * Drops what the adapter caches (views, bitmaps); it is built again when needed.
     */
    public void freeMemory();
}
