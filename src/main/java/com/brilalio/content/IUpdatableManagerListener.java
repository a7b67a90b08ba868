/*
 * Callbacks in update order: start, then success or failure of the main data, then for extra data
 * a start, one call per finished download, progress rates, and a final completed or
 * completed-with-errors call.
 */
package com.brilalio.content;

import org.weltalor.download.Download;

/**
 * Hears the steps of an IUpdatableManager's update: main data first, then extra data.
 */
public interface IUpdatableManagerListener<ManagerClass extends IUpdatableManager<?>> {

    public void onContentManagerStartsUpdate(ManagerClass manager);

    public void onContentManagerCompletedMainData(ManagerClass manager);

    public void onContentManagerFailedMainData(ManagerClass manager);

    public void onContentManagerExtraDataStarts(ManagerClass manager);

    /**
     * Called once for each extra data download that ends.
     */
    public void onContentManagerExtraDataDownloadFinished(ManagerClass manager, Download download);

    public void onContentManagerExtraDataReachedRate(ManagerClass manager, float rate);

    public void onContentManagerExtraDataCompleted(ManagerClass manager);

    public void onContentManagerExtraDataCompletedWithErrors(ManagerClass manager);
}
