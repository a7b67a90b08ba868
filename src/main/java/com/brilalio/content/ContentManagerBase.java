/*
 * Stores elements twice: in an insertion-ordered list for positional access, and in a map keyed by
 * each element's key identifier for lookup. Only appendElement and clearAll change both, which
 * keeps the two in step.
 */
package com.brilalio.content;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ContentManagerBase<ElementClass extends IContentElement> implements IContentManager<ElementClass> {
    private final Context context;
    public Context getContext() { return context;  }
    
    public ContentManagerBase(Context newContext) {
        context = newContext;
    }
    
    public int count() { return elements.size(); }
    /**
     * This returns a snapshot, so later appends do not show up in it. ImmutableList.copyOf throws
     * if any element is null.
     */
    public List<ElementClass> allElements() { return ImmutableList.copyOf(elements); }
    public ElementClass elementAt(int position) { return elements.get(position); }
    /**
     * An unknown key yields null.
     */
    public ElementClass getElement(Object key) { return elementsMap.get(key); }
    
    protected void clearAll() {
        elements.clear();
        elementsMap.clear();
    }
    protected void appendElement(ElementClass element) {
        elements.add(element);
        // If a key repeats, the list keeps both elements but the map keeps only the later one.
        // Both still count, yet getElement finds just the newer.
        elementsMap.put(element.getKeyIdentifier(), element);
    }
    
    private final List<ElementClass> elements = new ArrayList<ElementClass>();
    private final Map<Object, ElementClass> elementsMap = new LinkedHashMap<Object, ElementClass>();

}
