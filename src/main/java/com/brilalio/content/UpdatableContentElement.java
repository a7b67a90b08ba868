/*
 * Holds the extra data files of one content element, keyed by file path. The manager that built
 * the element creates each entry and is held only weakly. deleteContentFiles removes the files
 * from disk.
 */
package com.brilalio.content;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class UpdatableContentElement implements IContentElement {    
    private static final long serialVersionUID = 3033796708202602416L;
    
    private final Map<String, ExtraData> extraDatas = new HashMap<String, ExtraData>();
    
    private final transient WeakReference<AbstractUpdatableManager<?>> managerRef;
    
    /** Gets the {@link AbstractUpdatableManager} which created this element */
    public AbstractUpdatableManager<?> getManager() {
        return managerRef.get();
    }
            
    public UpdatableContentElement(AbstractUpdatableManager<?> manager) {
        managerRef = new WeakReference<AbstractUpdatableManager<?>>(manager);
    }
    
    protected ExtraData appendExtraData(String urlString, String filename) {
        // The manager must still be reachable here, because the weak reference can return null.
        ExtraData data = getManager().createExtraData(urlString, filename);
        // A null result is not stored but is still returned to the caller.
        if (data != null) {
            // A second entry with the same file path replaces the first.
            extraDatas.put(data.filepath, data);
        }
        return data;
    }
    
    public void freeResources(boolean aggresive) {}

    public void deleteContentFiles() {
        // Files are deleted, but their entries stay in the map.
        for (ExtraData data : extraDatas.values()) {
            data.deleteFile();
        }
    }

    public ExtraData getExtraData(String path) {
        return extraDatas.get(path);
    }
    
    public boolean containsExtraData(String path) {
        return extraDatas.containsKey(path);
    }
    
    /**
     * The live map is returned. Category-level merging with putAll lets a later element's entry
     * win on the same path.
     */
    public Map<String, ExtraData> getExtraDatas() {
        return extraDatas;
    }
    
    @Override
    public String toString() {
        return getSummary();
    }
}
