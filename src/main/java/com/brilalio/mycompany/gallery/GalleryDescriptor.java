/*
 * Builds the gallery's picture list from an images element: each image child that
 * parseImageElement turns into a file path yields one GalleryElement with that image's trimmed
 * title and description. The list is filled once, in the constructor, and getElements hands out
 * that same list.
 */
package com.brilalio.mycompany.gallery;

import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.ExtendedDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The main screen's gallery: each images/image with a url becomes a GalleryElement carrying that
 * image's title and description.
 */
public class GalleryDescriptor extends ExtendedDescriptor {
	private static final long serialVersionUID = 7419935532618064077L;

	/**
	 * Initialised only after the super constructor returns, so the list does not exist while
	 * ExtendedDescriptor's constructor runs.
	 */
	protected final ArrayList<GalleryElement> elements = new ArrayList<GalleryElement>();

	public List<GalleryElement> getElements() { return elements; }

	public GalleryDescriptor(Company company, Element xmlElement) {
		super(company, xmlElement);
		Element imagesRoot = xmlElement.getChild("images");
		if(imagesRoot != null) {
			for(Element image : imagesRoot.getChildren("image")) {
				String filepath = parseImageElement(image);
				if(filepath != null) {
					GalleryElement element = new GalleryElement(filepath);
					element.setTitle(image.getChildTextTrim("title"));
					element.setDescription(image.getChildTextTrim("description"));
					elements.add(element);
				}
			}
		}
	}

	@Override
	protected void parseImageUrls(Element root) {
		// images are read in the constructor, together with their texts
	}
}
