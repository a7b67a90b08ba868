/*
 * Read-only access to a manager's elements, either by position from 0 to count() - 1 or by key.
 */
package com.brilalio.content;

import java.util.List;

/**
 * An ordered collection of content elements, found by position or by key.
 */
public interface IContentManager<ElementClass extends IContentElement> {

    public int count();

    public List<ElementClass> allElements();

    public ElementClass elementAt(int position);

    /**
     * @return the element whose key identifier equals key, or null
     */
    public ElementClass getElement(Object key);

    /**
     * UpdatableManagerBase passes this call on to every element.
     */
    public void freeResources(boolean aggressive);
}
