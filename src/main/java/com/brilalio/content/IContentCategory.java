/*
 * One node of the category tree, which holds its child categories and its elements as two separate
 * lists.
 */
package com.brilalio.content;

import java.util.List;

/**
 * A category of a categorized manager: it holds child categories and elements, and is itself shown
 * as a content element in lists.
 */
public interface IContentCategory<ElementClass extends ICategorizedContentElement> extends IContentElement {

    public List<? extends IContentCategory<ElementClass>> getChildren();

    public int countChildren();

    public List<ElementClass> getElements();

    public int countElements();

    /**
     * The index counts into getElements(), not into the children.
     */
    public ElementClass elementAt(int index);
}
