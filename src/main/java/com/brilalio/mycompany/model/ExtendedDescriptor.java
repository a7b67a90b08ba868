/*
 * Base class for a titled section parsed from one XML element, such as the company's header,
 * footer or gallery block, and tied to the owning Company as its manager. The constructor reads
 * the title, then registers each image URL under "images" as extra data and records its local path
 * in an IndexedBitmaps list. The background colour falls back to the company's unless a subclass
 * supplies its own, and the title doubles as the key and the summary.
 */
package com.brilalio.mycompany.model;

import com.brilalio.content.ExtraData;
import com.brilalio.content.UpdatableContentElement;

import java.util.List;

import org.weltalor.bitmap.IndexedBitmaps;
import org.jdom2.Element;

public abstract class ExtendedDescriptor extends UpdatableContentElement 
{
	private static final long serialVersionUID = -2068518441335456422L;
	
	protected final String title; // key
	protected final IndexedBitmaps bitmaps; // imageUrls
	
	public String getTitle() { return title; }
	public IndexedBitmaps getBitmaps() { return bitmaps; }
	
	public ExtendedDescriptor(Company company, Element xmlElement) {
		super(company);
		// parseTitle is overridable and runs inside the constructor, so an override runs before a
		// subclass's own fields are initialised.
		title = parseTitle(xmlElement);
		// bitmaps must exist before parseImageUrls, because addImageUrl adds paths to it.
		bitmaps = new IndexedBitmaps(company.getBitmapManager(), company.getExtraDataLocation());
		parseImageUrls(xmlElement);
	}

	public Company getCompany() {
		return (Company) getManager();
	}
	
	protected String parseTitle(Element xmlElement) {
		return xmlElement.getChildTextTrim("title");
	}

	// ColorSpec
	protected ColorSpec getDefaultBackgroundColorSpec() { return getCompany().getBackgroundColor(); }
	/**
	 * Subclasses override this to use their own spec. Returning null makes getBackgroundColorSpec
	 * fall back to the company background.
	 */
	protected ColorSpec getOwnBackgroundColorSpec() { return null; }
	
	public ColorSpec getBackgroundColorSpec() {
		ColorSpec spec = getOwnBackgroundColorSpec();
		if(spec == null) { spec = getDefaultBackgroundColorSpec(); }
		return spec;
	}
	
	@Override
	public void freeResources(boolean agressive) {
	}
	
	@Override
	public void deleteContentFiles() {
		// NOP
	}
	
	@Override
	public Object getKeyIdentifier() {
		return title;
	}
	
	@Override
	public String getSummary() {
		return title;
	}
	
	// Images
	protected void parseImageUrls(Element root) {
		Element imagesRoot = root.getChild("images");
		if(imagesRoot!=null) {
			List<Element> images = imagesRoot.getChildren("image");
			for(Element element : images) {
				parseImageElement(element);
			}
		}
	}
	
	protected String parseImageElement(Element element) {
		String pubDateStr = element.getAttributeValue("pubDate");
		
		// The URL text is trimmed, rewritten from "http:" to "https:" and escaped. An empty result
		// registers no image and returns null.
		String urlString = FeedElement.EscapedURLStringFromSpec(element.getChildTextTrim("url").replace("http:","https:"));
	
		String filepath = null;
		if(urlString != null && urlString.length() > 0) {
			filepath = addImageUrl(pubDateStr, urlString);
		}
		return filepath;
	}

	
	protected String addImageUrl(String pubDateStr, String urlString) {
		// The local file name is derived from the URL. If appendExtraData returns null, the image
		// is not added and the method returns null. Otherwise paths are indexed in the order the
		// images appear.
		ExtraData data = appendExtraData(urlString, ExtraData.SecureFilenameFromURL(urlString));
		String filepath = null;
		if(data != null) {
			bitmaps.addPath(data.filepath);
			filepath = data.filepath;
		}
		return filepath;
	}
}
