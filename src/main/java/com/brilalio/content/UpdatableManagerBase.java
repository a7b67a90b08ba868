/*
 * Holds elements both in a list, for position and count, and in a key map. appendElement writes to
 * both and clearAll empties both, which keeps them in step.
 */
package com.brilalio.content;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.weltalor.download.DownloadManager;

/**
 * An AbstractUpdatableManager that keeps its elements in a list, in the order processMainData
 * appends them, and finds them by key.
 */
public abstract class UpdatableManagerBase<ElementClass extends IContentElement> extends AbstractUpdatableManager<ElementClass> {

    private final List<ElementClass> elements = new ArrayList<ElementClass>();
    /**
     * With duplicate keys the list keeps both elements but the map keeps only the last, so count()
     * is 2 while getElement returns the second.
     */
    private final Map<Object, ElementClass> elementsMap = new LinkedHashMap<Object, ElementClass>();

    public UpdatableManagerBase(DownloadManager downloadManager, URL updateURL, Context context, String localPath) {
        super(downloadManager, updateURL, context, localPath);
    }

    @Override
    public int count() { return elements.size(); }
    /**
     * An immutable copy, so a later update does not change a list a caller holds.
     */
    @Override
    public List<ElementClass> allElements() { return ImmutableList.copyOf(elements); }
    @Override
    public ElementClass elementAt(int position) { return elements.get(position); }
    @Override
    public ElementClass getElement(Object key) { return elementsMap.get(key); }

    @Override
    protected void clearAll() {
        // The base class's state is cleared first, then both collections.
        super.clearAll();
        elements.clear();
        elementsMap.clear();
    }

    protected void appendElement(ElementClass element) {
        elements.add(element);
        elementsMap.put(element.getKeyIdentifier(), element);
    }

    @Override
    public void freeResources(boolean aggressive) {
        // Only the elements are freed; the list and map still hold them.
        for (ElementClass e : elements) {
            e.freeResources(aggressive);
        }
    }
}
