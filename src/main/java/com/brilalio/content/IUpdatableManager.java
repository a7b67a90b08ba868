/*
 * Adds the update cycle to a content manager: load the stored data, start a download, then queue
 * the extra data files, reporting each step to registered listeners. ExtraData asks the manager
 * for the context, the file path and the storage location.
 */
package com.brilalio.content;

import android.content.Context;

/**
 * A content manager that loads its data from a local file, updates it by download and fetches the
 * extra data (images, attachments) its elements name. Listeners hear of each step.
 */
public interface IUpdatableManager<ElementClass extends IContentElement> extends IContentManager<ElementClass> {

    /**
     * ExtraData keeps this context to find, delete and download its file.
     */
    public Context getContext();

    /**
     * @return true if the stored data was parsed
     */
    public boolean loadLocalData();

    /**
     * Starts downloading the main data when forced or when an update is due.
     * @return true if the download was started
     */
    public boolean update(boolean force);

    /**
     * @return true if some extra data was queued for download
     */
    public boolean beginExtraDataDownload();

    /**
     * @return the path, inside getExtraDataLocation(), where the extra data file is stored
     */
    public String getPathForExtraDataFile(String filename);

    /**
     * @return the IOUtils location of the extra data files
     */
    public int getExtraDataLocation();

    /**
     * The wildcard lets listeners typed to a subclass of the manager register.
     */
    public void addListener(IUpdatableManagerListener<? extends IUpdatableManager<ElementClass>> listener);

    public void removeListener(IUpdatableManagerListener<? extends IUpdatableManager<ElementClass>> listener);
}
