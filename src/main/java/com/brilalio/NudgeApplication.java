package com.brilalio;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import com.brilalio.content.IContentManager;

import java.util.HashMap;

import org.weltalor.bitmap.LRUBitmapManager;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;

/**
 * <p>
 *  Clase abstracta a extender para las aplicaciones que utilicen el framework Nudge.
 *  Establece un DownloadManager base y su implementación
 * </p>
 * 
 */
public abstract class NudgeApplication extends Application implements DownloadManager.Listener {
    
    private static NudgeApplication GlobalApplicationInstance = null;
	private static final float BITMAP_FREERATE_LOW = 0.6f;
    
    protected final DownloadManager downloadManager = new DownloadManager();	
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
    
    protected LRUBitmapManager bitmapManager;
    public LRUBitmapManager getBitmapManager() {
        return bitmapManager;
    }
    
    /**
     * Subclasses fill this in initializeContentManagers. Putting a key twice replaces the earlier
     * manager.
     */
    protected final HashMap<String, IContentManager<?>> contentManagers;

    public NudgeApplication() {
        super();
        contentManagers = new HashMap<String, IContentManager<?>>();
    }
    
    
    @Override
    public void onCreate() {
        // The static instance is set before super.onCreate and before the managers exist.
        // GetInstance() returns null until Application.onCreate has run.
        GlobalApplicationInstance = this;
        
        super.onCreate();
        // The bitmap manager is created first, so initializeContentManagers can already use
        // getBitmapManager().
        initializeBitmapManager();
        downloadManager.addListener(this);
        initializeContentManagers();
    }
    
    /**
     *
     * @return la instancia global de esta aplicación
     */
    public static NudgeApplication GetInstance() {
        return GlobalApplicationInstance;
    }
    
    protected void initializeBitmapManager() {
        bitmapManager = new LRUBitmapManager(this, 0.33f);
    }
	
	/**
	 * Método que debe ser implementado en la aplicación. Al final del mismo deberían añadirse
	 * todos los contentmanagers que se quieran usar
	 */
	abstract protected void initializeContentManagers(); 
	
	/**
	 * 
	 * @param contentKey key globalmente identificada mediante la cual es 
	 *                   posible recuperar uno de los ContentManagers de la App
	 * @return el content manager asociado al objeto en cuestión, si es posible
	 */
	public IContentManager<?> getContentManager(String contentKey) {
		// Returns null when no manager is registered under the key.
		return contentManagers.get(contentKey);
	}
    
    /*
     * Download callbacks
     */
    
    @Override
    public void onDownloadManagerCompleted(DownloadManager downloadManager) {}
    
    @Override
    public void onDownloadManagerRate(DownloadManager downloadManager, float rate) {}
    
    @Override
    public void onDownloadStartedInManager(Download download, DownloadManager downloadManager) {}
    
    @Override
    public void onDownloadCompletedInManager(Download download, DownloadManager downloadManager) {}
    
    @Override
    public void onDownloadFailedInManager(Download download, DownloadManager downloadManager) {}
    
    @Override
    public void onDownloadRateInManager(Download download, float rate, DownloadManager downloadManager) {}
    
    /*
     * Memory callbacks
     */
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        freeMemory(true);
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is ignored. Trimming releases old bitmaps using BITMAP_FREERATE_LOW,
        // while low memory releases all bitmaps.
        freeMemory(false);
    }
    
    /**
     * Assumes onCreate has run. Before that, bitmapManager is null.
     */
    private void freeMemory(boolean aggressive) {
        if (aggressive) {
            getBitmapManager().releaseAllBitmaps();
        } else {
            getBitmapManager().releaseOldBitmaps(BITMAP_FREERATE_LOW);
        }
        downloadManager.clearFinished(aggressive);
        for (IContentManager<?> cm : contentManagers.values()) {
            cm.freeResources(aggressive);
        }
    }
    
}
