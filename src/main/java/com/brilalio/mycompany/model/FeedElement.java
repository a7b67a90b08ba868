/*
 * Base class for items owned by a FeedManager. It reaches the bitmap manager, the extra-data
 * location and the Company through that manager, and the title serves as both key and summary. The
 * static helpers turn a URL string from feed XML into an ASCII-escaped form, while leaving strings
 * that already look encoded alone.
 */
package com.brilalio.mycompany.model;

import com.brilalio.content.UpdatableContentElement;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.IndexedBitmaps;
import org.weltalor.util.Logger;

public abstract class FeedElement extends UpdatableContentElement {
	private static final long serialVersionUID = 6106325912561222148L;
	
	protected String title;
	
	/**
	 * Transient, so it is left out of serialization. It is built from the manager's bitmap manager
	 * and extra-data location.
	 */
	protected final transient IndexedBitmaps bitmaps;
	
	public IndexedBitmaps getBitmaps() { return bitmaps; }
	
	public FeedElement(FeedManager<? extends FeedElement> manager) {
		super(manager);
		bitmaps = new IndexedBitmaps(manager.getBitmapManager(), manager.getExtraDataLocation());
	}
	
	@Override
	public FeedManager<? extends FeedElement> getManager() {
		return (FeedManager<? extends FeedElement>) super.getManager();
	}

	protected AbstractBitmapManager getBitmapManager() { return getManager().getBitmapManager(); }

	protected int getExtraDataLocation() { return getManager().getExtraDataLocation(); }

	public Company getCompany() {
		return getManager().getCompany();
	}
	
	@Override
	public String getKeyIdentifier() {
		return title;
	}
	
	@Override
	public String getSummary() {
		// getValidTitle defaults to the raw title, so subclasses can change what is shown as the
		// summary without changing the key.
		return getValidTitle();
	}
	
	public final String getTitle()      { return title; }
	
	public String getValidTitle() { return getTitle(); }
	
	public abstract String getHtmlSummary();
	
	// Images
	
	protected static URI GetUriFromURL(URL url) {
		URI newUri = null;
		try {
			// The multi-argument URI constructor quotes characters that are illegal in each
			// component. On failure the error is logged and null is returned.
			newUri = new URI(
					url.getProtocol(), 
					url.getUserInfo(), 
					url.getHost(), 
					url.getPort(),
					url.getPath(),
					url.getQuery(),
					url.getRef());
		} catch (URISyntaxException e) {
			Logger.except("FeedElement#EscapeURLStringFromSpec", e);
		}
		return newUri;
	}
	
	public static String EscapedURLStringFromSpec(String urlspec) {
		// A string is escaped only when it has no "%" or contains an umlaut or ß. Otherwise it is
		// taken as already encoded, because this URI constructor would turn an existing "%20" into
		// "%2520". For example, "a b.jpg" becomes "a%20b.jpg". A malformed URL is logged and
		// returned unchanged.
		if(!urlspec.contains("%") || StringUtils.containsAny(urlspec, "äöüÄÖÜß")) {
			try {
				URL url = new URL(urlspec);
				URI uri = GetUriFromURL(url);
				if(uri != null) {
					urlspec = uri.toASCIIString();
				}
			} catch (MalformedURLException e) {
				Logger.except("FeedElement#EscapeURLStringFromSpec", e);
			}
		}
		return urlspec;
	}
}
