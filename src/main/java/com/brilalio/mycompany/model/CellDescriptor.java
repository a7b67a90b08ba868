/*
 * Describes one grid cell for a feed and is set up in two passes: the constructor applies the feed
 * element, then configure may be called again with another element. Each pass changes only what
 * that element names, so later elements override earlier ones field by field.
 */
package com.brilalio.mycompany.model;

import com.brilalio.content.ExtraData;
import com.brilalio.content.UpdatableContentElement;

import org.weltalor.bitmap.IndexedBitmaps;
import org.jdom2.Element;

/**
 * What the main grid shows for one feed: its title, cell type and images. Read from the company's
 * feed element; configure lets the feed's own data cell override any of the three.
 */
public class CellDescriptor extends UpdatableContentElement {
	private static final long serialVersionUID = -5871126411470533170L;

	public enum CellType { Single, Multiple2x2 }

	protected String title;
	protected CellType cellType = CellType.Single;
	/**
	 * Transient, so it is not serialised and is null after deserialisation; the constructor fills
	 * it even when there is no images element.
	 */
	protected transient IndexedBitmaps images;

	public String getTitle() { return title; }
	public CellType getCellType() { return cellType; }
	public IndexedBitmaps getImages() { return images; }

	public CellDescriptor(FeedManager<?> manager, Element feedElement) {
		super(manager);
		images = new IndexedBitmaps(manager.getBitmapManager(), manager.getExtraDataLocation());
		configure(feedElement);
	}

	@Override
	public FeedManager<?> getManager() {
		return (FeedManager<?>) super.getManager();
	}

	public void configure(Element xmlElement) {
		String titleStr = xmlElement.getChildTextTrim("title");
		if(titleStr != null) {
			title = titleStr;
		}
		String typeStr = xmlElement.getChildTextTrim("cellType");
		if(typeStr != null) {
			// valueOf needs the exact constant name, such as Multiple2x2, and throws
			// IllegalArgumentException for any other text.
			cellType = CellType.valueOf(typeStr);
		}
		Element imagesRoot = xmlElement.getChild("images");
		if(imagesRoot != null) {
			FeedManager<?> manager = getManager();
			// A present images element replaces the whole image set, even when it has no image
			// children, rather than adding to it.
			images = new IndexedBitmaps(manager.getBitmapManager(), manager.getExtraDataLocation());
			for(Element image : imagesRoot.getChildren("image")) {
				String urlString = image.getChildTextTrim("url");
				if(urlString != null && urlString.length() > 0) {
					urlString = FeedElement.EscapedURLStringFromSpec(urlString);
					ExtraData data = appendExtraData(urlString, ExtraData.SecureFilenameFromURL(urlString));
					if(data != null) {
						images.addPath(data.filepath);
					}
				}
			}
		}
	}

	@Override
	public String getKeyIdentifier() {
		return title;
	}

	@Override
	public String getSummary() {
		return title;
	}
}
