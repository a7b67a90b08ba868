/*
 * Lets one view type be rebound to any row by passing it the position and the element.
 */
package com.brilalio.content.ui;

import com.brilalio.content.IContentElement;

/**
 * A view that shows one content element in a list; ContentAdapter configures it for each row.
 */
public interface IContentViewItem<ElementClass extends IContentElement> {

    public void configure(int position, ElementClass element);
}
