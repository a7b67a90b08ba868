/*
 * Connects a feed entry in the company configuration XML to a downloadable, parsed feed. The
 * constructor reads the entry's url child to get both the source URL and the local file name for
 * UpdatableManagerBase, and takes its id attribute as the unique id and key. When the base class
 * delivers downloaded data, processMainData builds a JDOM2 document, clears the old elements,
 * hands the root to the subclass's processMainDataRoot, and only then starts the extra-data
 * downloads that parsing registered. The Company is held weakly, and several accessors dereference
 * it directly.
 */
package com.brilalio.mycompany.model;

import com.brilalio.NudgeFragment;
import com.brilalio.content.ExtraData;
import com.brilalio.content.IContentElement;
import com.brilalio.content.UpdatableManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.IndexedBitmaps;
import org.weltalor.download.Download;
import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public abstract class FeedManager<ElementClass extends FeedElement> extends UpdatableManagerBase<ElementClass>
		implements IContentElement
{
	private static final long serialVersionUID = 2513633943721504619L;

	/**
	 * Filled by subclasses while parsing; getTitle falls back to the cell descriptor when title is
	 * null or empty.
	 */
	protected String title, description;

	/**
	 * Weak, so the manager does not keep the Company alive; transient, so serialization skips it.
	 * getExtraDataLocation, getBitmapManager and getBackgroundColorSpec dereference getCompany()
	 * without a check, so they need the Company to still be reachable.
	 */
	private transient final WeakReference<Company> companyRef;
	protected final IndexedBitmaps images;

	private final String uniqueId;

	// data for Company's UI and behavior
	protected CellDescriptor cellDescriptor;
	public CellDescriptor getCellDescriptor() { return cellDescriptor; }
	
	public String getDescription() { return description; };


	
	public String getUniqueId() { return uniqueId; }
	public IndexedBitmaps getImages() { return images; }
	
	
	public FeedManager(Company _company, Element xmlElement)
	{
		// ExtractURL runs before the superclass constructor; a url text that java.net.URL rejects,
		// including a missing one, is logged and passed on as a null source URL instead of
		// throwing.
		this(_company, xmlElement, ExtractURL(xmlElement));
	}
	
	public FeedManager(Company _company, Element xmlElement, URL sourceURL)
	{
		// The local path is IOUtils.LastPathComponent of the same url text, or "" when the url
		// child is missing or empty.
		super(_company.getDownloadManager(),	sourceURL,
				_company.getContext(),	ExtractLocalPath(xmlElement));
		
		companyRef = new WeakReference<Company>(_company);
		
		images = new IndexedBitmaps(_company.getBitmapManager(), _company.getExtraDataLocation());
		
		uniqueId = xmlElement.getAttributeValue("id");
		// set data for UI and behavior
		cellDescriptor = new CellDescriptor(this, xmlElement);
	}

	public String getTitle()
	{
		// A null or empty parsed title yields the configured descriptor title, so the UI has a
		// title before the first download completes.
		return title != null && !title.isEmpty() ? title : cellDescriptor.getTitle();
	}
	
	private static URL ExtractURL(Element xmlElement)
	{
		String urlStr = ExtractURLString(xmlElement);
		URL _url;
		try {
			_url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Logger.error("FeedManager", "Invalid FeedManager URL: " + urlStr);
			_url = null;
		}
		return _url;
	}
	
	/* Ready once a cell descriptor exists and at least one element is loaded */
	public boolean isCellDescriptorReady()
	{
		return cellDescriptor != null && count() > 0;
	}
	
	private static String ExtractURLString(Element xmlElement)
	{
		// getChildTextTrim returns null when there is no url child, which both callers handle.
		return xmlElement.getChildTextTrim("url");
	}
	
	private static String ExtractLocalPath(Element xmlElement)
	{
		String url = ExtractURLString(xmlElement);
		return (url != null && url.length() > 0) ? IOUtils.LastPathComponent(url) : "";
	}
	
	protected boolean includesDefaultDataInAssets()
	{
		return false;
	}
	
	public Company getCompany()
	{
		return companyRef.get();
	}
	
	@Override
	public int getExtraDataLocation() {
		return getCompany().getExtraDataLocation();
	}
	
	@Override
	public String getKeyIdentifier() {
		return uniqueId;
	}
	
	public AbstractBitmapManager getBitmapManager() {
		return getCompany().getBitmapManager();	
	}
	
	public boolean isDefinedInExternalFile() {
		return true;
	}
	
	@Override
	public String getSummary() {
		return getClass().getSimpleName() + " : " + getTitle();
	}

	@Override
	public void deleteContentFiles()
	{
		// override this method to create the map for local images and delete them too
		deleteContentFiles(true /* delete self file */);
	}
	
	@Override
	public boolean update(boolean force) {
		// Returns false without touching the base class when the manager is not backed by an
		// external file; here that check is always true unless a subclass overrides it.
		if( isDefinedInExternalFile() )
			return super.update(force);
		else
			return false;
	}
	
	@Override
	protected boolean processMainData(InputStream data, boolean justUpdated)
	{
		// NOTE: when overriding this method remember to clearAll()
		SAXBuilder builder = new SAXBuilder();
		try {
			long started = Logger.startTimeMeasurement();
			// A parse failure throws before clearAll, so the elements from the previous successful
			// load stay in place and the method returns false.
			Document doc = builder.build(data);
			Logger.logTimeMeasurement(started, getClass(), "Document JDOM2 build [ " + uniqueId + " ]");
			started = Logger.startTimeMeasurement();
			// Cleared only after the new document parsed, so the subclass refills the list from
			// scratch instead of appending to stale items.
			clearAll(); // Will be refeed with new data
			final boolean retval = processMainDataRoot(doc.getRootElement());
			Logger.logTimeMeasurement(started, getClass(), "Document processing [ " + uniqueId + " ]");
			// Started after processMainDataRoot because element parsing, for example an RSS image
			// enclosure, registers the extra data that this download fetches.
			beginExtraDataDownload();
			return retval;
		} catch (JDOMException e) {
			Logger.except(getClass(), e);
		} catch (IOException e) {
			Logger.except(getClass(), e);
		}
		return false;
	}

	protected abstract boolean processMainDataRoot(Element root);

	@Override
	public Map<String, ExtraData> getExtraDatas()
	{
		Map<String, ExtraData> datas = super.getExtraDatas();
		// Adds the descriptor's extra data to the map from the base class, so its files are
		// downloaded and tracked together with the feed's.
		datas.putAll(cellDescriptor.getExtraDatas());
		return datas;
	}
	
	public ColorSpec getBackgroundColorSpec() {
		return getCompany().getBackgroundColor();
	}
	
	@Override
	protected boolean processExtraDataDownload(Download extradata) {
		// Only logs the file and reports success; no per-file processing is done here.
		String desc = "Extra data downloaded (" + title + "): " + extradata.getLocalFileName();
		Logger.info(this.getClass(), desc);
		return true;
	}
	
	public abstract NudgeFragment getMainActivityFragment();
}
