/*
 * Base for content managers that keep a main data file on local storage, refresh it from a URL and
 * can fetch extra files. loadLocalData parses the stored main file and, when the subclass offers
 * one, falls back to a bundled copy. update backs up the current file, then queues a download of
 * the main file, and the completion handler parses it through processMainData. Extra data,
 * gathered from the manager's own map and from each element, is queued by beginExtraDataDownload
 * and tracked in extraDataDownloads until all of it has finished. DataStatus and DownloadStatus
 * record the state of the data and the running download stage, and the last update time is kept in
 * default shared preferences.
 */
package com.brilalio.content;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.weltalor.download.DiskDownload;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;
import org.weltalor.listener.Listenable;
import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;

public abstract class AbstractUpdatableManager<ElementClass extends IContentElement>
		extends Listenable<IUpdatableManagerListener<IUpdatableManager<ElementClass>>>
		implements IUpdatableManager<ElementClass>, DownloadManager.Listener {

    protected final DownloadManager downloadManager;
    protected final URL updateURL;
    protected final Context context;
    protected final String localPath;
    /**
     * Always localPath with .bak appended; update copies the main file here before downloading,
     * and a failed parse copies it back.
     */
    protected final String backupPath;
    protected final String lastUpdateKey;

    protected Date lastUpdate;
    /**
     * The main download of the running update; download events are compared against it by
     * identity.
     */
    private Download mainDataDownload;
    /**
     * Extra downloads still pending; each is removed as it succeeds or fails.
     */
    protected final Set<Download> extraDataDownloads = new HashSet<Download>();
    /**
     * Set when any extra download of the batch fails, and reset once the batch outcome has been
     * reported.
     */
    private boolean extraDataFailed = false;
    /**
     * Extra data owned by the manager itself, keyed by file path like the elements' maps.
     */
    protected final Map<String, ExtraData> managerExtraDatas = new HashMap<String, ExtraData>();

    public DownloadManager getDownloadManager() {return downloadManager;}
    public URL getUpdateURL() {return updateURL;}
    @Override
    public Context getContext() {return context;}
    public String getBackupPath() {return backupPath;}
    public String getLocalPath() {return localPath;}
    public Date getLastUpdate() {return lastUpdate;}

    public enum DataStatus { Empty, Outdated, Updated };
    public enum DownloadStatus { Ready, DownloadingMainData, DownloadingExtraData };

    public AbstractUpdatableManager(DownloadManager downloadManager, URL updateURL, Context context, String localPath) {
        this.downloadManager = downloadManager;

        this.updateURL = updateURL;
        this.context = context;
        this.localPath = localPath;
        this.backupPath = localPath+".bak";
        // Unique per subclass and path; for example, a path whose hashCode is -123 gives
        // SubclassName_123_last_update.
        this.lastUpdateKey = getClass().getSimpleName() + "_" + Math.abs(localPath.hashCode()) + "_last_update";

        // A stored 0 counts as never updated, which matches saveLastUpdateTime(0) removing the
        // key; lastUpdate then stays null and an update is recommended.
        long lastUpdateLong = PreferenceManager.getDefaultSharedPreferences(context).getLong(lastUpdateKey, 0);
        if(lastUpdateLong != 0) {
            lastUpdate = new Date(lastUpdateLong);
        }
        // Receives every download event of the manager; the handlers match downloads against
        // mainDataDownload and extraDataDownloads.
        this.downloadManager.addListener(this);
    }

    public Map<String, ExtraData> getManagerExtraDatas() {return managerExtraDatas;}

    /**
     * IUpdatableManager's form, for listeners of a narrower manager type; they are sent this.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addListener(IUpdatableManagerListener<? extends IUpdatableManager<ElementClass>> listener) {
        super.addListener((IUpdatableManagerListener<IUpdatableManager<ElementClass>>) listener);
    }
    @SuppressWarnings("unchecked")
    @Override
    public void removeListener(IUpdatableManagerListener<? extends IUpdatableManager<ElementClass>> listener) {
        super.removeListener((IUpdatableManagerListener<IUpdatableManager<ElementClass>>) listener);
    }

    /**
     * Volatile, so a read from any thread sees the latest value written.
     */
    private volatile DataStatus dataStatus = DataStatus.Empty;
    public DataStatus getDataStatus() {return dataStatus;}
    private volatile DownloadStatus downloadStatus = DownloadStatus.Ready;
    public DownloadStatus getDownloadStatus() {return downloadStatus;}

    public AbstractUpdatableManager(URL updateURL, Context context, String localPath) {
        // Builds a new DownloadManager instead of taking a shared one.
        this(new DownloadManager(), updateURL, context, localPath);
    }

    /**
     * Clear previous managed data to force clean parsing.
     */
    protected void purgeBeforeParsingLocalData() {
        managerExtraDatas.clear();
        // clearAll runs after the map is cleared, so an override of clearAll takes part in the
        // purge.
        clearAll();
    }

    @Override
    public boolean loadLocalData() {
        boolean successParsingData = false;

        // Try to load local file
        try {
            InputStream is = IOUtils.GetInputStream(256, localPath, context);
            // A successful parse moves an Empty or Outdated status to Outdated or Updated
            // according to isUpdateRecommended.
            successParsingData = processMainDataAndUpdateStatus(is, false);
            is.close();
        } catch (IOException e) {
            Logger.debug(getClass(), "Downloaded local data not available");
        }

        // If the above fails, parse included data
        if(!successParsingData && includesDefaultDataInAssets()) {
            try {
                // Reads the same path from location 16 instead of 256.
                InputStream is = IOUtils.GetInputStream(16, localPath, context);
                successParsingData = processMainDataAndUpdateStatus(is, false);
                is.close();
            } catch (IOException e) {
                Logger.error(getClass(), "Error opening assets file: "+localPath);
            }
        }

        // False when neither source parsed.
        return successParsingData;
    }

    /**
     * Override this to customize interval for data update. By default is one day.
     */
    protected long minimumUpdateInterval() { return 24*3600*1000;}

    /**
     * Recommended when no update time is known or more than minimumUpdateInterval has passed; with
     * the default, 25 hours gives 90,000,000 ms > 86,400,000 ms and true, while exactly 24 hours
     * gives false.
     */
    public boolean isUpdateRecommended() {
        if(lastUpdate != null) {
            long millisDif = System.currentTimeMillis() - lastUpdate.getTime();
            long minUpdateInterval = minimumUpdateInterval();
            return (millisDif > minUpdateInterval);
        } else
            return true;
    }

    protected DiskDownload.Request getMainDataRequest() {
        return new DiskDownload.Request(updateURL, context, 256, localPath);
    }

    @Override
    public boolean update(boolean force) {
        if(force || isUpdateRecommended()) {
            downloadManager.clearFinished(true);
            // check internet connection
            boolean isConnectionAvailable;
            try {
                isConnectionAvailable = DownloadManager.IsConnectionActive(context);
            } catch(SecurityException e) {
                Logger.error(getClass(), "Add permission "+android.Manifest.permission.ACCESS_NETWORK_STATE+" to check internet access");
                Logger.error(getClass(), "Assuming there is an active connection!!!");
                isConnectionAvailable = true;
            }
            // Only one update runs at a time: while main or extra data is downloading, the call
            // returns false without notifying or backing up.
            if(isConnectionAvailable && downloadStatus == DownloadStatus.Ready) {
                notifyUpdateStart();
                // The backup is made before the download, so the current main file can be restored
                // if the new one fails to parse.
                backupMainData();
                DiskDownload.Request req = getMainDataRequest();
                this.mainDataDownload = downloadManager.queueRequest(req, true, true);
                downloadManager.resume();
                downloadStatus = DownloadStatus.DownloadingMainData;
                return true;
            }
        }
        // False when not forced and not yet due, when offline, or when a download stage is already
        // running.
        return false;
    }

    /**
     * Get all extra datas, compiling those cached by the IContentElement and those managed by this object.
     *
     * @return all extra data
     */
    public Map<String, ExtraData> getExtraDatas() {
        // Starts from the manager's own entries; element entries are added afterwards and replace
        // manager entries with the same key, and a later element replaces an earlier one.
        Map<String, ExtraData> map = new HashMap<String, ExtraData>(managerExtraDatas);
        for(ElementClass element : this.allElements()) {
            Map<String, ExtraData> extraDatas = element.getExtraDatas();
            if(extraDatas != null) {
                map.putAll(extraDatas);
            }
        }
        return map;
    }

    protected ExtraData createExtraData(String urlString) {
        return createExtraData(urlString, ExtraData.SecureFilenameFromURL(urlString));
    }

    protected ExtraData createExtraData(String urlString, String filename) {
        ExtraData data = null;
        try {
            URL url = new URL(urlString.replaceAll("\\s", "")); // strip whitespace such as line breaks
            data = new ExtraData(url, this, filename);
        } catch (MalformedURLException e) {
            Logger.error(getClass(), "Invalid extra data url: \""+urlString+"\"");
        }
        return data;
    }

    /**
     * Searches between the managers own extra datas and the managers elements extraDatas.
     *
     * @return if there is a ExtraData instance with that filepath.
     */
    public boolean containsExtraData(String filepath) {
        Map<String, ExtraData> extraDatas = getExtraDatas();
        return extraDatas.containsKey(filepath);
    }

    protected boolean queueExtraDataDownloads() {
        // Queues only entries included in manager updates whose file is missing or set to be
        // overwritten; existing files that are not overwritten are skipped.
        Map<String, ExtraData> allExtraDatas = getExtraDatas();

        if(allExtraDatas.size() > 0) {
            int downloadCounter = 0;
            for(ExtraData extraData : allExtraDatas.values()) {
                if(extraData.isIncludedInManagerUpdate() && (extraData.overwritesExistingFile() || !extraData.existsFile())) {
                    Download d = downloadManager.queueRequest(extraData.getDownloadRequest());
                    extraDataDownloads.add(d);
                    ++downloadCounter;
                }
            }
            // The status changes only when something was queued, so with nothing to fetch the
            // manager stays Ready and the caller gets false.
            if(downloadCounter > 0) {
                this.downloadStatus = DownloadStatus.DownloadingExtraData;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean beginExtraDataDownload() {
        boolean canQueue = queueExtraDataDownloads();
        // Returns false without notifying anyone when nothing needed downloading.
        if(canQueue) {
            notifyExtraDataStartsDownload();
            downloadManager.resume();
        }
        return canQueue;
    }

    /**
     * Cached prefix for extra data paths; only non-empty when extra data is stored in location 4096.
     */
    private String extraDataPrefixCache = null;
    public String getExtraDataPrefix() {
        // Computed on the first call and cached, so later changes to getExtraDataLocation or
        // getExtraDataFolder are not picked up; for example, folder com.example.app in location
        // 4096 gives com.example.app/ where the separator is /.
        if( extraDataPrefixCache == null ) {
            if( getExtraDataLocation() == 4096 ) {
                extraDataPrefixCache = getExtraDataFolder() + File.separator;
            } else {
                extraDataPrefixCache = "";
            }
        }
        return extraDataPrefixCache;
    }
    protected String getExtraDataFolder() {
        return context.getPackageName();
    }
    protected File getExtraDataFolderFile() {
        return IOUtils.GetFile(getExtraDataLocation(), getExtraDataPrefix(), context);
    }
    @Override
    public String getPathForExtraDataFile(String filename) {
        // With that prefix, image.png becomes com.example.app/image.png; without it, the name
        // stays image.png.
        return getExtraDataPrefix() + filename;
    }

    protected void clearAll() {
        // Dropping the main download reference makes any later event for that download match
        // nothing, so it is ignored.
        mainDataDownload = null;
        extraDataDownloads.clear();
    }

    private void backupMainData() {
        try {
            // Copy failures are only logged, and the update continues without a fresh backup.
            IOUtils.CopyFile(256, localPath, backupPath, context);
        } catch (IOException e) {
            Logger.except(getClass(), e);
        }
    }
    private void restoreMainDataBackup() {
        try {
            IOUtils.CopyFile(256, backupPath, localPath, context);
        } catch (IOException e) {
            Logger.except(getClass(), e);
        }
    }
    /**
     * Saves the lastUpdate time both in the private lastUpdate var and in android preferences.
     * @param time new last update time (typically is System.currentTimeMillis()
     */
    protected void saveLastUpdateTime(long time) {
        // Zero means never updated: lastUpdate is cleared and the preference key removed instead
        // of storing 0.
        if(time != 0L) {
            lastUpdate = new Date(time);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(lastUpdateKey, time).commit();
        } else {
            lastUpdate = null;
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(lastUpdateKey).commit();
        }
    }

    private boolean processMainDataAndUpdateStatus(InputStream data, boolean justUpdated) {
        // On success downloadStatus returns to Ready; on failure the data becomes Empty,
        // downloadStatus returns to Ready and the backup is copied over localPath.
        boolean ok = processMainData(data, justUpdated);
        if(ok) {
            // A fresh download is marked Updated and stamped with the current time.
            if(justUpdated) {
                this.dataStatus = DataStatus.Updated;
                saveLastUpdateTime(System.currentTimeMillis());
            } else {
                // A local load changes the status only from Empty or Outdated, so Updated data
                // stays Updated; with the default interval, data last updated two days ago loads
                // as Outdated.
                if(this.dataStatus == DataStatus.Outdated || this.dataStatus == DataStatus.Empty) {
                    if(isUpdateRecommended())
                        this.dataStatus = DataStatus.Outdated;
                    else
                        this.dataStatus = DataStatus.Updated;
                }
            }
            this.downloadStatus = DownloadStatus.Ready;
        } else {
            this.dataStatus = DataStatus.Empty;
            this.downloadStatus = DownloadStatus.Ready;
            restoreMainDataBackup();
        }
        return ok;
    }

    @Override
    public void onDownloadCompletedInManager(Download download, DownloadManager manager) {
        if(download == mainDataDownload) {
            try {
                InputStream is = download.getInputStream();
                // The parse result is not checked here: listeners get the main-data completion
                // either way and the outcome shows in getDataStatus, while a failed parse has
                // already restored the backup.
                processMainDataAndUpdateStatus(is, true);
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error(getClass(), "Error closing file: "+localPath);
                }
                mainDataDownload = null;
                notifyMainDataCompleted();
                // Extra data starts only after main data has been parsed, since getExtraDatas
                // reads the current elements.
                if(downloadsExtraDataAutomatically()) {
                    beginExtraDataDownload();
                }
            } catch(IOException e) {
                // The file could not be opened: the run ends as a failed one, and update() can
                // start again.
                Logger.error(getClass(), "Corrupt main data file: "+localPath);
                downloadStatus = DownloadStatus.Ready;
                notifyMainDataFailed();
            }

        } else if(extraDataDownloads.contains(download)) {
            manageExtraDataDownload(download, true);
        }
    }
    /**
     * Override this to return true if extra data should be downloaded in the same update step.
     */
    public boolean downloadsExtraDataAutomatically() { return false;}
    /**
     * Actions to perform with downloaded extra data.
     * @param extraData
     * @return true if download is valid.
     */
    protected abstract boolean processExtraDataDownload(Download extraData);

    /**
     * Removed before notifying, so completion is reported once the last pending extra download has
     * succeeded or failed: with errors if any of them failed.
     */
    protected void manageExtraDataDownload(Download download, boolean success) {
        extraDataDownloads.remove(download);
        if(success) {
            // The finished notification is sent for every successful download, whatever
            // processExtraDataDownload returns.
            processExtraDataDownload(download);
            notifyExtraDataDownloadFinished(download);
        } else {
            extraDataFailed = true;
        }

        // Example: with three pending, one fails and then two succeed; the failure sets the flag,
        // and the last success reports completion with errors and resets the flag.
        if( extraDataDownloads.isEmpty() ) {
            if(extraDataFailed) {
                extraDataFailed = false;
                notifyExtraDataCompletedWithErrors();
            } else {
                notifyExtraDataCompleted();
            }
        }
    }

    protected void notifyUpdateStart() {
        // Each notify method walks weak references and skips listeners that have already been
        // collected, so a listener must be strongly held elsewhere to keep receiving events.
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerStartsUpdate(this);
            }
        }
    }
    protected void notifyMainDataCompleted() {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerCompletedMainData(this);
            }
        }
    }
    protected void notifyMainDataFailed() {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerFailedMainData(this);
            }
        }
    }

    protected void notifyExtraDataStartsDownload() {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerExtraDataStarts(this);
            }
        }
    }
    protected void notifyExtraDataCompleted() {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerExtraDataCompleted(this);
            }
        }
    }
    protected void notifyExtraDataCompletedWithErrors() {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerExtraDataCompletedWithErrors(this);
            }
        }
    }
    protected void notifyExtraDataDownloadFinished(Download download) {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerExtraDataDownloadFinished(this, download);
            }
        }
    }
    protected void notifyExtraDataRate(float rate) {
        for(WeakReference<IUpdatableManagerListener<IUpdatableManager<ElementClass>>> lref : getListeners()) {
            IUpdatableManagerListener<IUpdatableManager<ElementClass>> l = lref.get();
            if(l != null) {
                l.onContentManagerExtraDataReachedRate(this, rate);
            }
        }
    }
    public boolean hasAlreadyDownloadedExtraData() {
        File extraDataFolder = getExtraDataFolderFile();
        // True only when the folder exists and lists more than one entry; a folder holding a
        // single file counts as not yet downloaded.
        return extraDataFolder.exists() && (extraDataFolder.list() != null ) && (extraDataFolder.list().length>1);
    }
    
    /**
     * Parse the received data.
     *
     * @param data
     * @return  true if file parsed is valid.
     */
    protected abstract boolean processMainData(InputStream data, boolean justUpdated);

    protected abstract boolean includesDefaultDataInAssets();

    @Override
    public void onDownloadManagerCompleted(DownloadManager manager) {
        // Any extra downloads still tracked when the whole manager finishes are reported as
        // errors.
        if(downloadStatus == DownloadStatus.DownloadingExtraData) { // all extra data downloaded, whether or not ok...
            downloadStatus = DownloadStatus.Ready;
            if(!extraDataDownloads.isEmpty()) {
                notifyExtraDataCompletedWithErrors();
            }
            downloadManager.clearAll();
        }
    }

    @Override
    public void onDownloadManagerRate(DownloadManager manager, float rate) {
        // Rates are forwarded only during the extra-data stage; main-data progress is not
        // reported.
        if(downloadStatus == DownloadStatus.DownloadingExtraData) {
            notifyExtraDataRate(rate);
        }
    }

    @Override
    public void onDownloadStartedInManager(Download download, DownloadManager manager) {}

    @Override
    public void onDownloadFailedInManager(Download download, DownloadManager manager) {
        if(download == mainDataDownload) {
            Logger.error(getClass(), "Download failed: "+download.getRemoteURL());
            // Resetting to Ready lets update() be called again after a failed main download.
            downloadStatus = DownloadStatus.Ready;
            notifyMainDataFailed();
        } else if(extraDataDownloads.contains(download)) {
            Logger.error(getClass(), "Download failed: "+download.getRemoteURL());
            manageExtraDataDownload(download, false);
        }
    }

    @Override
    public void onDownloadRateInManager(Download download, float rate,
                                        DownloadManager manager) {}

    public void deleteContentFiles(boolean removeMainData) {
        // Does nothing while the data is Empty, including after an earlier deletion.
        if( getDataStatus() != DataStatus.Empty ) { // if there even is data
            // Clearing the stored time makes the next update recommended.
            saveLastUpdateTime(0);

            if(removeMainData) {
                IOUtils.DeleteFile(256, localPath, context);
                IOUtils.DeleteFile(256, backupPath, context);

                // extra data deletion
                IOUtils.DeleteFileRecursive(getExtraDataLocation(), getExtraDataFolder(), context);
            }

            // Extra data files are deleted one by one even when removeMainData is false and the
            // main file is kept.
            Map<String, ExtraData> allExtraDatas = getExtraDatas();
            for(ExtraData data : allExtraDatas.values()) {
                data.deleteFile();
            }

            dataStatus = DataStatus.Empty;
        }
    }

}
