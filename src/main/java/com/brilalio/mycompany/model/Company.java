/*
 * Builds the app's company model from a downloaded XML document and owns everything derived from
 * it: UI colour specs, the shared CSS, the contact, imprint and gallery descriptors, and one feed
 * manager per configured feed. processMainData drives the parse in a fixed order, and each step
 * reads a child of the root "menu" element. Feed managers are kept in a map across parses, so a
 * re-parse reuses them and drops the ones no longer listed. The extra files this produces (CSS,
 * images) are registered as extra data and later read back through getExtraDataLocation, which is
 * why getCommonCSS and the splash and bitmap helpers share that location.
 */
package com.brilalio.mycompany.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.common.collect.ImmutableSet;
import com.brilalio.content.ExtraData;
import com.brilalio.content.UpdatableManagerBase;
import com.brilalio.mycompany.MainCompanyFragment;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.contact.ContactDescriptor;
import com.brilalio.mycompany.gallery.GalleryDescriptor;
import com.brilalio.mycompany.hierarchical.HierarchicalManager;
import com.brilalio.mycompany.imprint.ImprintDescriptor;
import com.brilalio.mycompany.rss.RSSManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.download.DiskDownload;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;
import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class Company extends UpdatableManagerBase<FeedManager<?>> {
	static private final boolean DEBUG_CSS = false;
	
	protected String name;
	protected String htmlDescription;
	
	protected ColorSpec backgroundColor, cellColor, cellFontColor, headerColor, footerColor;
	protected ColorSpec separatorColor, pagerStripColor, companyFeedColor, defaultFeedColor, peopleFeedColor, dateColor;
	protected ColorSpec galleryBackgroundColor, galleryTextBackgroundColor;
	
	/**
	 * Holds the managers from the latest parse, keyed by their unique id. parseFeedManagers looks
	 * entries up by the XML "id" attribute but stores them under getUniqueId, so a manager is
	 * reused only when the two agree.
	 */
	protected final HashMap<String, FeedManager<?>> managersMap = new HashMap<String, FeedManager<?>>();

	protected ContactDescriptor contactDescriptor;
	protected GalleryDescriptor galleryDescriptor;
	protected ImprintDescriptor imprintDescriptor;
	
	/**
	 * Zero until setMaxImageSize is called.
	 */
	protected int maxImageSize = 0;
	
	final protected AbstractBitmapManager bitmapManager;
	public AbstractBitmapManager getBitmapManager() { return bitmapManager; }
	
	public String getName() { return name; }
	
	public String getHtmlDescription() { return htmlDescription; }
	
	public ContactDescriptor getContactDescriptor() {
		return contactDescriptor;
	}
	public GalleryDescriptor getGalleryDescriptor() {
		return this.galleryDescriptor;
	}
	public ImprintDescriptor getImprintDescriptor() {
		return imprintDescriptor;
	}
	
	public ColorSpec getBackgroundColor() {
		return backgroundColor;
	}
	public ColorSpec getCellColor() {
		return cellColor;
	}
	public ColorSpec getCellFontColor() {
		return cellFontColor;
	}
	public ColorSpec getFooterColor() {
		return footerColor;
	}
	public ColorSpec getHeaderColor() {
		return headerColor;
	}
	public ColorSpec getPagerStripColor() {
		return pagerStripColor;
	}
	public ColorSpec getSeparatorColor() {
		return separatorColor;
	}

	public ColorSpec getGalleryBackgroundColor() {
		return galleryBackgroundColor;
	}
	public ColorSpec getGalleryTextBackgroundColor() {
		return galleryTextBackgroundColor;
	}

	public ColorSpec getCompanyFeedColor() {
		return companyFeedColor;
	}
	public ColorSpec getDefaultFeedColor() {
		return defaultFeedColor;
	}
	public ColorSpec getPeopleFeedColor() {
		return peopleFeedColor;
	}
	public ColorSpec getDateColor() {
		return dateColor;
	}

	
	protected String commonCSS;
	protected String commonCSSFilename;
	
	/**
	 * Set once in the constructor and returned by getExtraDataLocation. Descriptors, feed elements
	 * and the CSS reader all pass it on so that they agree on where extra files live.
	 */
	protected final int extraDataLocation;
	
	
	public Company(DownloadManager downloadManager, URL updateURL, Context context, String filepath, AbstractBitmapManager bitmapManager) {
		super(downloadManager, updateURL, context, filepath);
		this.bitmapManager = bitmapManager;
		// before Honeycomb, extra data goes to external storage when available
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && IOUtils.IsExternalStorageMounted()) {
			this.extraDataLocation = 4096;
		} else {
			this.extraDataLocation = 256;
		}

	}

	public int getMaxImageSize() { return maxImageSize; } 
	public void setMaxImageSize(int maxImageSize) { this.maxImageSize = maxImageSize; }
	
	public final String getAppId() {
		return context.getString(R.string.app_id);
	}
	
	public Class<? extends MainCompanyFragment> getMainFragmentClass() {
		return MainCompanyFragment.class;
	}
	
	/**
	 * Every manager is started, because the right side of |= is always evaluated. The result is
	 * true if any one of them reported a start and false when there are no managers.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean beginFeedManagersExtraDataDownload() {
		boolean atLeastOneManagerStarted = false;
		// allElements() is cast through a raw List because its declared element type does not
		// match the wildcard type needed here.
		List<FeedManager<? extends FeedElement>> elements = (List<FeedManager<? extends FeedElement>>) (List) allElements();
		for(FeedManager<? extends FeedElement> manager : elements) {
			atLeastOneManagerStarted |= manager.beginExtraDataDownload();
		}
		return atLeastOneManagerStarted;
	}
	
	public FeedManager<?> getFeedManager(String id) { return managersMap.get(id); }

	@Override
	protected boolean includesDefaultDataInAssets() {
		return false;
	}	
	
	@Override
	public int getExtraDataLocation() { return extraDataLocation; }
	
	@Override
	protected long minimumUpdateInterval() { return super.minimumUpdateInterval(); }
	
	@Override
	protected synchronized boolean processMainData(InputStream data, boolean justUpdated) {
		SAXBuilder builder = new SAXBuilder();
		try {
			Document doc = builder.build(data);
			Element root = doc.getRootElement();
			
			// Runs before any section is parsed, so the data from the last parse is cleared before
			// the new values are written.
			purgeBeforeParsingLocalData();
			
			parseColors(root);
			parseCommonCSS(root);
			parseContactSection(root);
			parseImprintSection(root);
			parseGallerySection(root);
			// The result of the whole call is the feed managers' result. The earlier sections
			// report nothing back.
			return parseFeedManagers(root);
		} catch (JDOMException e) {
			Logger.except(getClass(), e);
		} catch (IOException e) {
			Logger.except(getClass(), e);
		}
		return false;
	}
	

	/**
	 * Reads the stylesheet lazily and caches it in commonCSS. If the file is missing, the error is
	 * logged and nothing is cached, so the next call tries to read it again. The result is never
	 * null: with no file name or no file it is an empty string.
	 */
	public String getCommonCSS() {
		if(commonCSS == null && commonCSSFilename != null) {
			try {
				InputStream is = IOUtils.GetInputStream(getExtraDataLocation(), getPathForExtraDataFile(commonCSSFilename), context);
				commonCSS = IOUtils.InputStreamToString(is);
			} catch (IOException e) {
				Logger.error(getClass(), "CSS file not found: " + commonCSSFilename);
			}
		}
		
		return commonCSS == null ? "" : commonCSS;
	}
	
	protected void parseCommonCSS(Element root) {
		// Clears the cache so that getCommonCSS reads the stylesheet again after a re-parse. The
		// local file name is fixed, so each new download replaces the same file.
		commonCSS = null;
		commonCSSFilename = "common.css";
		
		// Any "http:" in the cssHome text becomes "https:". The chain of getChild calls requires
		// menu/config/cssHome to be present.
		String cssUrl = root.getChild("menu").getChild("config").getChildTextTrim("cssHome").replace("http:", "https:");
		ExtraData cssExtra = createExtraData(cssUrl, commonCSSFilename);
		
		if(cssExtra != null) {
			// Overwriting is needed because the file name never changes, so a changed stylesheet
			// must replace the older copy.
			cssExtra.setOverwritesExistingFile(true);
			managerExtraDatas.put(cssExtra.filepath, cssExtra);
		}
	}
	
	/**
	 * Reads integer red, green and blue attributes and a fractional alpha. An alpha of exactly "1"
	 * maps to 0xFF. Any other value is scaled and truncated: "0.5" gives (int)127.5 = 127, and
	 * "1.0" gives 255. A missing or non-numeric attribute throws, and processMainData does not
	 * catch that.
	 */
	protected final int colorCodeFromAttributes(Element e) {
		int red =	Integer.parseInt(e.getAttributeValue("red"));
		int green = Integer.parseInt(e.getAttributeValue("green"));
		int blue =  Integer.parseInt(e.getAttributeValue("blue"));
		String alphaVal = e.getAttributeValue("alpha");
		int alpha;
		if(alphaVal.equals("1")) {
			alpha = 0xFF;
		} else {
			alpha = (int)(Float.parseFloat(alphaVal) * 255);
		}
		return Color.argb(alpha, red, green, blue);
	}
	
	@Override
	public Map<String, ExtraData> getExtraDatas() {
		// Adds the files registered by the three descriptors to the base set. It needs
		// processMainData to have run, so that the descriptors exist. When keys repeat, the later
		// putAll calls win.
		Map<String, ExtraData> ret = super.getExtraDatas();
		ret.putAll(contactDescriptor.getExtraDatas());
		ret.putAll(imprintDescriptor.getExtraDatas());
		ret.putAll(galleryDescriptor.getExtraDatas());
		return ret;
	}

	// Content sections
	protected ColorSpec loadColorSpec(Element root) {
		// A missing element yields an empty spec rather than null. Each "uiColor" child adds one
		// colour in document order.
		ColorSpec spec = new ColorSpec();
		if(root != null) {
			List<Element> children = root.getChildren("uiColor");
			for(Element color : children) {
				spec.addColor(colorCodeFromAttributes(color));
			}
		}
		return spec;
	}
	
	protected ColorSpec loadColorSpec(Element root, ColorSpec defaultColorSpec) {
		// Unlike the single-argument form, a missing element returns the given default instance
		// itself, not a copy.
		ColorSpec spec = defaultColorSpec;
		if(root != null) {
			spec = new ColorSpec();
			List<Element> children = root.getChildren("uiColor");
			for(Element color : children) {
				spec.addColor(colorCodeFromAttributes(color));
			}
		}
		return spec;
	}
	
	protected void parseColors(Element root) {
		// Several specs are read from the same XML element. Each call still builds its own
		// ColorSpec instance, so the specs do not share one object.
		Element menu = root.getChild("menu").getChild("config");
		backgroundColor = loadColorSpec(menu.getChild("bgColor"));
		cellColor = loadColorSpec(menu.getChild("cellColor"));
		cellFontColor = loadColorSpec(menu.getChild("cellFontColor"));
		headerColor = loadColorSpec(menu.getChild("headerColor"));
		footerColor = loadColorSpec(menu.getChild("headerColor"));
		separatorColor = loadColorSpec(menu.getChild("bgColor"));
		defaultFeedColor = loadColorSpec(menu.getChild("sectionColor"));
		peopleFeedColor = loadColorSpec(menu.getChild("bgColor"));
		companyFeedColor = loadColorSpec(menu.getChild("bgColor"));
		galleryBackgroundColor = loadColorSpec(menu.getChild("bgColor"));
		galleryTextBackgroundColor = loadColorSpec(menu.getChild("cellFontColor"));
		dateColor = loadColorSpec(menu.getChild("cellFontColor"));
	}
	
	protected void parseContactSection(Element root) {
		Element footer = root.getChild("menu").getChild("footer");
		contactDescriptor = new ContactDescriptor(this, footer);;	
	}
	
	protected void parseImprintSection(Element root) {
		Element header = root.getChild("menu").getChild("header");
		// The imprint text comes from the menu's "header" element. A new descriptor replaces the
		// old one on every parse.
		imprintDescriptor = new ImprintDescriptor(this, header);
	}
	
	protected void parseGallerySection(Element root) {
		Element gallery = root.getChild("menu").getChild("gallery");
		galleryDescriptor = new GalleryDescriptor(this, gallery);
	}

	
	// ManagerBase
	private boolean forceManagersUpdate = false;
	@Override
	public boolean update(boolean force) {
		boolean ret = super.update(force);
		// Stored after super.update returns. parseFeedManagers then passes this flag to each
		// manager's own update.
		forceManagersUpdate = force;
		return ret;
	}
	
	@Override
	public void deleteContentFiles(boolean removeMainData) {
		super.deleteContentFiles(removeMainData);
		// Lets every feed manager delete its own files with the same removeMainData choice.
		for(FeedManager<?> fm : managersMap.values()) {
			fm.deleteContentFiles(removeMainData);
		}
	}
	
	// Feed elements
	protected boolean parseFeedManagers(Element root) {
		boolean allFeedManagersLoaded = true;
		
		List<Element> feedXMLElements = root.getChild("menu").getChild("feeds").getChildren("feed");
		HashSet<String> parsedIds = new HashSet<String>();
		
		for(Element e : feedXMLElements) {
			String idStr = e.getAttributeValue("id");

			FeedManager<? extends FeedElement> manager = managersMap.get(idStr);
			if(manager == null) {
				// Only a new id builds a manager. An unknown "type" gives null, and that feed is
				// skipped.
				manager = parseFeedManager(e);
			}
			
			if(manager != null) {
				parsedIds.add(manager.getUniqueId());
				// Each listed manager, new or reused, reloads its local data and is asked to
				// update on every parse.
				allFeedManagersLoaded |= manager.loadLocalData();
				manager.update(forceManagersUpdate);
				appendElement(manager);
				managersMap.put(manager.getUniqueId(), manager);
			}
		}
		
		// remove no longer needed
		Set<String> allKeys = ImmutableSet.copyOf(managersMap.keySet());
		
		for(String key : allKeys) {
			if(!parsedIds.contains(key)) {
				managersMap.remove(key);
			}
		}
		return allFeedManagersLoaded;
	}
	
	protected FeedManager<? extends FeedElement> parseFeedManager(Element xmlElement) {
		String typeStr = xmlElement.getAttributeValue("type");
		FeedManager<? extends FeedElement> ret = null;
		
		// The types "mc" and "fb" share HierarchicalManager, "rss" gets RSSManager, and any other
		// type returns null. A missing "type" attribute throws.
		if(typeStr.equals("mc") || typeStr.equals("fb")) {
			ret = new HierarchicalManager(this, xmlElement);
		} else if(typeStr.equals("rss")) {
			ret = new RSSManager(this, xmlElement);
		}
		
		return ret;
	}
	
	protected static boolean IsImageFile(String path) {
		// The extension is lowercased before the check, so "JPG" matches "jpg".
		String extension = IOUtils.Extension(path).toLowerCase(Locale.GERMAN);
		return  extension.equals("jpg") ||
				extension.equals("jpeg") ||
				extension.equals("png");
	}
	
	/**
	 * GetSplashDrawable tries these names in this order, and the first one that opens wins.
	 */
	final static protected String[] SPLASH_FILE_NAMES = { "splash.png", "splash.jpg", "splash.jpeg" };
	
	
	@Override
	protected boolean processExtraDataDownload(Download download) {
		Logger.info(getClass(), "Extra data downloaded: " + download.getLocalFileName());
		if(download instanceof DiskDownload) {
			DiskDownload dd = (DiskDownload)download;
			if(dd.getLocalFileName().equals(commonCSSFilename)) {
				// A newly downloaded stylesheet clears the cache, so the next getCommonCSS call
				// reads the new file. Every download is reported as handled.
				commonCSS = null;
			}
		}
		return true;
	}
	
	
	public static Drawable GetSplashDrawable(Context c) {
		Drawable ret = null;
		for(String filename : SPLASH_FILE_NAMES) {
			try {
				// A file that cannot be opened raises IOException, and the loop moves on to the
				// next name. If none opens, the method returns null.
				InputStream is = IOUtils.GetInputStream(16, filename, c);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				Bitmap b = BitmapFactory.decodeStream(is, null, opts);
				is.close();
				ret = new BitmapDrawable(c.getResources(), b);
				break;
			} catch (IOException e) {
				continue;
			}
		}
		
		return ret;
	}
	
	public void removeUnusedBitmapFiles() {
		File extraDataFolder = getExtraDataFolderFile();

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return Company.IsImageFile(pathname.getName());
			}
		};

		// listFiles returns null when the folder is not a readable directory, and the check below
		// guards against that case.
		File[] allImages = extraDataFolder.listFiles(filter);
		if(allImages != null) {
			for(File f : allImages) {
				// Prefixing the name gives the form the bitmap manager knows the file by. Images
				// it does not report are deleted.
				String filename = getExtraDataPrefix() + f.getName();
				
				if(!bitmapManager.existsBitmapFile(filename)) {
					f.delete();
				}
			}
		}
	}
}
