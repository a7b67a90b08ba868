/*
 * The contract every managed item fulfils: a lookup key, a display text, its extra files, and ways
 * to release memory and delete its stored files.
 */
package com.brilalio.content;

import java.io.Serializable;
import java.util.Map;

/**
 * An element of an IContentManager. Elements are Serializable so a fragment can receive one in its
 * arguments.
 */
public interface IContentElement extends Serializable {

    /**
     * @return the key a manager finds this element by
     */
    public Object getKeyIdentifier();

    /**
     * @return a short text that describes the element
     */
    public String getSummary();

    /**
     * @return the element's extra data keyed by file path, or null when it has none
     */
    public Map<String, ExtraData> getExtraDatas();

    /**
     * UpdatableManagerBase passes its own aggressive flag on to each element; Feed ignores it.
     */
    public void freeResources(boolean aggressive);

    /**
     * Deletes the files stored for this element.
     */
    public void deleteContentFiles();
}
