/*
 * Application that builds the Company content manager on the first getCompany call and registers
 * it under KEY_COMPANY_MANAGER. That same call registers PNG and JPG files in the asset root with
 * the bitmap manager. When a push sender ID is configured, it also creates a PushUpdater and
 * starts push registration. onCreate reads the sender ID and builds the tracker helper before the
 * parent's startup. Content lookups check the company's feed managers before the registered
 * managers.
 */
package com.brilalio.mycompany;

import android.content.res.AssetManager;

import com.google.android.gcm.GCMRegistrar;
import com.brilalio.NudgeApplication;
import com.brilalio.content.IContentManager;
import com.brilalio.mycompany.model.Company;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.weltalor.bitmap.LRUBitmapManager;
import org.weltalor.util.Logger;

/**
 * Encapsula múltiples ContentManagers, en concreto uno para la configuración principal de la app
 * y otro u otros para todo el contenido que pueda añadirse. Ofrece acceso a ellos de forma centralizada.
 */
public class CompanyApplication extends NudgeApplication implements ICompanyApplication {
	
    /**
     * Static so the push service constructor can read it through GetPushSenderId without an
     * application instance.
     */
    private static String PUSH_SENDER_ID;
    
	protected TrackerHelper trackerHelper;
	protected Company company;
	/**
	 * Stays null when no sender ID is set or when the push setup throws.
	 */
	protected PushUpdater pushUpdater;
	public PushUpdater getPushUpdater() {
		return pushUpdater;
	}

	
	public static String GetPushSenderId() {
		return PUSH_SENDER_ID;
	}
	
	public void onCreate() {
		CompanyApplication.PUSH_SENDER_ID = getString(R.string.push_sender_id);

		trackerHelper = new TrackerHelper(this);
	    super.onCreate();
	}
	
	public TrackerHelper getTrackerHelper() {
		return this.trackerHelper;
	}
	
	@Override
	protected void initializeBitmapManager() {
		this.bitmapManager = new LRUBitmapManager(this, 0.4f);
	}
	
	public Company getCompany() {
		// The first call builds the company, registers asset bitmaps and sets up push; later calls
		// return the same instance.
		if(this.company == null) {
			initializeContentManagers();
		}
		return this.company;
	}
	
	/**
	 * Las clases derivadas pueden sobrescribirlo para crear su propia Company
	 */
	protected Company initializeCompany(URL mainURL, String mainFilename) {
		return new Company(downloadManager, mainURL, this, mainFilename, getBitmapManager());
	}

    protected void initializeContentManagers() {
    	URL mainURL = getMainDataURL();
    	String mainFilename = getMainDataFilename();
    	
    	company = initializeCompany(mainURL, mainFilename);
    	contentManagers.put(ICompanyApplication.KEY_COMPANY_MANAGER, company);
    	
    	// read fixed bitmaps
    	try {
			AssetManager manager = getResources().getAssets();
			String[] files = manager.list("");
			for (String path : files) {
				// Only names directly under the asset root are listed, and endsWith is
				// case-sensitive: "logo.png" is added, "logo.PNG" is not.
				if(path.endsWith(".png") || path.endsWith(".jpg")) {
					bitmapManager.addPath(16, path);
				}
			}
		} catch (IOException e) {
			// A failed asset listing is logged and setup goes on to push.
			Logger.except(getClass(), e);
		}
    	
    	// initialize external APIs
    	
        try {
            // checkManifest throws when the manifest lacks GCM entries; any exception in this
            // block skips push setup and is logged as info.
            GCMRegistrar.checkManifest(this);
            URL pushURL = getPushRegisterUrl();
            
            // A null or empty sender ID leaves push off and pushUpdater null.
            if(PUSH_SENDER_ID != null && PUSH_SENDER_ID.length() > 0) {
                pushUpdater = new PushUpdater(this, pushURL, this.getAppId());
	            BaseGCMIntentService.Initialize(this, PUSH_SENDER_ID, pushUpdater);
            }
            
        } catch (final Exception exception) {
        	Logger.info(getClass(), "Permission for push messages not implemented");
        }
        
    }

    protected URL getPushRegisterUrl() {
    	// Returns null if push_register_url is not a valid URL.
    	URL url = null;
        try {
	        url = new URL(getString(R.string.push_register_url));	
        } catch(MalformedURLException e) {
        	Logger.error(getClass(), "Won't happen");
        }
        return url;
    }
    
	@Override
	public String getAppId() {
		String appId = getString(R.string.app_id);
		if(appId == null || appId.length() == 0) {
			// Every URL built from the app id depends on this check, so a missing app_id fails
			// loudly.
			throw new IllegalStateException("Define app_id in the strings.xml file!!!");
		}
		return appId;
	}
	
	public IContentManager<?> getContentManager(String contentManagerId) {
		// Reads the company field directly, so getCompany must have run first; a feed manager wins
		// over a registered manager with the same id.
		IContentManager<?> manager = company.getFeedManager(contentManagerId);
		if(manager == null) {
			manager = contentManagers.get(contentManagerId);
		}
		return manager;
	}
    
    public URL getMainDataURL() {
    	URL _resultURL;
    	// The app id is put into the main_data_url_param format string; a malformed result gives
    	// null and an error log.
    	String _formatString = this.getString(R.string.main_data_url_param, getAppId());
		try { 
			_resultURL = new URL(_formatString); 
		} catch (MalformedURLException e) { 
			_resultURL = null; 
			Logger.error(getClass(), "You have written a wrong main data url: " + _formatString);
		}
    	
    	return _resultURL;
    }
    
    public String getMainDataFilename() {
    	return ICompanyApplication.MAIN_DATA_FILENAME;
    }
    
}
