/*
 * Turns one XML node into a node of a content tree that can show itself in a fragment. The
 * constructor reads the id, pid, title and description, then images, then attachments, and finally
 * calls the subclass hook parseXML. Images are registered with the bitmap manager as downloads
 * and, when the subclass asks, added to the gallery list. The parent is held weakly, and
 * subclasses fill the protected children list. An element's position is its navigation path, the
 * child indices from the root down. getDisplayFragment stores that path in the fragment's
 * arguments, and fragments give it back to HierarchicalManager.getElementForPath to find the
 * element again.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import com.brilalio.content.ExtraData;
import com.brilalio.content.ui.fragment.ContentFragment;
import com.brilalio.mycompany.gallery.GalleryElement;
import com.brilalio.mycompany.model.FeedElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.util.IOUtils;
import org.jdom2.Element;

public abstract class HierarchicalElement extends FeedElement {

	/**
	 * Marker searched for by ReplaceImagePaths; its length is cached below so the scan can skip
	 * past it.
	 */
	private static final String ImageBeginning = "<img src=\"";
	private static final long serialVersionUID = 1192733086633046586L;
	private static final int ImageBeginningLength = ImageBeginning.length();
	
	public enum DisplayMode {
		/**
		 * Displays an android fragment internally.
		 */
		InternalFragment,
		/**
		 * Opens the first attachment with an attachment viewer.
		 */
		ExternalFile
	}

	/**
	 * uniqueId comes from the "id" attribute and is also returned as the key identifier; any of
	 * these three is null when its attribute or child is missing.
	 */
	private final String uniqueId, pid, description;
	/**
	 * The order of this list defines the navigation path indices, so reordering or inserting
	 * children changes which element a stored path points to.
	 */
	protected final List<HierarchicalElement> children = new ArrayList<HierarchicalElement>();
	private final ArrayList<GalleryElement> galleryElements = new ArrayList<GalleryElement>();
	private final List<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * A weak reference, so a child does not keep its parent alive; a null parent at construction
	 * makes the element a root.
	 */
	private final WeakReference<HierarchicalElement> parentRef;
	private String tableDescription;

	protected abstract boolean hasContent();

	protected abstract boolean needsToParseGallery();
	
	protected abstract void parseXML(Element xmlElement);
	
	protected abstract ContentFragment<HierarchicalElement, HierarchicalManager> initializeDisplayFragment(Bundle extras);

	
	public String getDescription() {
		return description;
	}
	
	public String getPid() {
		return pid;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	public List<HierarchicalElement> getChildren() {
		return children;
	}
	
	// CONSTRUCTOR

	/**
	 * Creates an element with all mandatory settings (id, children array...)
	 */
	@SuppressWarnings("unchecked")
	public HierarchicalElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
		super(manager);
		this.parentRef = new WeakReference<HierarchicalElement>(parent);
				
		
		uniqueId 	= xmlElement.getAttributeValue("id");
		pid			= xmlElement.getAttributeValue("pid");
		
		title 		= xmlElement.getChildTextTrim("title");		
		description = xmlElement.getChildTextTrim("description");

		// needsToParseGallery and parseXML are abstract calls made from this base constructor, so
		// subclass field initializers have not run yet when they execute.
		parseImageNodes(  xmlElement.getChild("images"), 		needsToParseGallery());
		parseAttachmentNodes(xmlElement.getChild("attachments"));
		
		parseXML(xmlElement);
	}
	
	// PUBLIC ELEMENTS
	
	public ArrayList<GalleryElement> getGalleryElements() {
		return galleryElements;
	}
	
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public String getTableDescription() {
		return tableDescription;
	}
	
	@Override
	public String getKeyIdentifier() {
		return uniqueId;
	}
	
	@Override
	public HierarchicalManager getManager() {
		return (HierarchicalManager) super.getManager();
	}
	
	public boolean hasValidTitle() {
		return title != null && !title.isEmpty();
	}
	
	@Override
	public String getValidTitle() {
		// Falls back up the parent chain and finally to the manager title; e.g. an untitled
		// element under a parent titled "News" returns "News".
		String title;
		if (hasValidTitle()) {
			title = this.title;
		} else {
			HierarchicalElement parent = getParent();
			if (parent != null) {
				title = parent.getValidTitle();
			} else {
				title = getManager().getTitle();
			}
		}
		return title;
	}
	
	/**
	 * Recalculate the path of this element each time it is called
	 */
	public int[] getNavigationPath() {
		// Walks up from this element, recording the index of each node within its parent's
		// children, so indices are collected bottom-up; indexOf yields -1 if the node is not in
		// its parent's list.
		HierarchicalElement parent = getParent();
		ArrayList<Integer> integers = new ArrayList<Integer>();
		HierarchicalElement current = this;
		
		while (parent != null) {
			integers.add(Integer.valueOf(parent.children.indexOf(current)));
			
			current = parent;
			parent = parent.getParent();
		}
		
		int[] result = new int[integers.size()];
		// Reverses into root-first order; e.g. collected [0, 2] becomes [2, 0], meaning child 2 of
		// the root, then its child 0. A root gets an empty array.
		for (int i = 0; i < result.length; i++) {
			result[result.length-i-1] = integers.get(i).intValue();
		}
		return result;
	}
	
	@Override
	public Map<String, ExtraData> getExtraDatas() {
		// Gathers the extra data of the whole subtree recursively; on duplicate keys a later
		// child's entry replaces an earlier one.
		Map<String, ExtraData> result = super.getExtraDatas();
		for (HierarchicalElement e : children) {
			result.putAll(e.getExtraDatas());
		}
		return result;
	}
	
	public Attachment getAttachmentWithRemoteId(String remoteId) {
		Attachment att = null;
		// Returns the first attachment whose remote id matches, or null when none does.
		for (Attachment a : getAttachments()) {
			if (a.getRemoteId().equals(remoteId)) {
				att = a;
				break;
			}
		}
		return att;
	}
	
	// IMAGE FILENAMES
	
	protected static final String GetImageNameForResolution(String url) {
		// Joins the last two URL segments with "__"; e.g. ".../640/pic.png" gives "640__" plus the
		// secured form of "pic.png". A URL with no "/" gives one part, and parts[-1] throws.
		String[] parts = url.split("/");
		return parts[parts.length-2] + "__" + ExtraData.SecureFilenameFromURL(parts[parts.length-1]);
	}
	
	// OTHER PRIVATE METHODS
	
	/**
	 * Read image nodes from a node with "image" childs
	 */
	private void parseImageNodes(Element imagesParentNode, boolean appendToGallery) {
		if (imagesParentNode != null) {
			List<Element> imageNodeList = imagesParentNode.getChildren("image");
			for (Element imageNode : imageNodeList) {
				String urlspec = imageNode.getChildTextTrim("url");
				if (urlspec != null && urlspec.length()>0) {
					// the image name is to access the image from the manager :)
					String 	xmlImageId = imageNode.getAttributeValue("id");
					// Each image is registered with the bitmap manager by its downloaded file
					// path, the file name and an id-plus-extension name, so it can be looked up by
					// any of them.
					String	imageNameForUniqueId 	= (xmlImageId + "." + IOUtils.Extension(urlspec)),
							imageNameForResolution	= GetImageNameForResolution(urlspec),
							escapedUrl = EscapedURLStringFromSpec(urlspec);
					
					// appendExtraData registers the download under the escaped URL and the
					// resolution-based name; the returned filepath is where the file will be
					// stored.
					ExtraData data = appendExtraData(escapedUrl, imageNameForResolution);
					
					// the filepath includes the SecureFilenameFromURL modification
					bitmaps.addPath(data.filepath, IOUtils.LastPathComponent(data.filepath), imageNameForUniqueId);
					
					if (appendToGallery) {
						String description = imageNode.getChildTextTrim("description");
						GalleryElement ge = new GalleryElement(data.filepath);
						ge.setDescription(description);
						galleryElements.add(ge);
					}
				}
			}
		}
	}
	
	private void parseAttachmentNodes(Element attachmentsParentNode) {
		if (attachmentsParentNode != null) {
			List<Element> attNodeList = attachmentsParentNode.getChildren("attachment");
			for (Element attNode : attNodeList) {
				String url = attNode.getChildTextTrim("url");
				// Attachments without a URL are skipped entirely and produce no download and no
				// Attachment.
				if (url != null && url.length()>0) {
					String	xmlAttId 			= attNode.getAttributeValue("id"),
							xmlChildUrl 		= attNode.getChildTextTrim("url"),
							xmlChildTitle 		= attNode.getChildTextTrim("title"),
							xmlChildDescription = attNode.getChildTextTrim("description"),
							xmlChildDivDescription = attNode.getChildTextTrim("divdescription"),
							filetype			= attNode.getAttributeValue("filetype");
					
					String	escapedXmlChildUrl = EscapedURLStringFromSpec(xmlChildUrl);
					
					String fileName = ExtraData.SecureFilenameFromURL(xmlChildUrl);
					ExtraData data = appendExtraData(escapedXmlChildUrl, fileName);
					// Attachments with filetype VIDEO (any case) are still registered but left out
					// of the manager's update.
					if ("VIDEO".equalsIgnoreCase(filetype)) {
						// TODO: download videos manually?
						data.setIncludedInManagerUpdate(false);
					}
					
					Attachment att = new Attachment(this, xmlAttId, data.filepath);
					att.setTitle(xmlChildTitle);
					att.setDescription(xmlChildDescription);
					att.setDivDescription(xmlChildDivDescription);
					
					attachments.add(att);
				}
			}
		}
	}
	
	// TREE IMPLEMENTATION
	public int getDepth() {
		// Counts ancestors, so a root has depth 0 and its direct children have depth 1.
		int result = 0;
		HierarchicalElement p = getParent();
		while (p != null) {
			result++;
			p = p.getParent();
		}
		return result;
	}
	
	public HierarchicalElement getChildAt(int at) {
		return children.get(at);
	}

	public HierarchicalElement getParent() {
		return parentRef.get();
	}
	
	public boolean isRoot() {
		return parentRef.get() == null;
	}
	
	public boolean isLeaf() {
		return children.size() == 0;
	}
	
	@Override
	public String getHtmlSummary() {
		return ReplaceImagePaths(description, getBitmapManager());
	}
	
	/**
	 * Returns how to show the content.
	 */
	public DisplayMode getPreferredDisplayMode() {
		return DisplayMode.InternalFragment;
	}
	
	public ContentFragment<HierarchicalElement, HierarchicalManager> getDisplayFragment() {		
		// The extras carry the title, the manager key and the navigation path; the path must still
		// match the tree when the fragment later resolves it.
		Bundle extras = new Bundle();
		
		extras.putString("nudge.title", getValidTitle());
		extras.putString("nudge.manager", getManager().getKeyIdentifier());
		extras.putIntArray(HierarchicalElementFragment.EXTRA_KEY_ELEMENT_PATH, getNavigationPath());
		
		// Subclasses receive the same bundle before it is attached as the fragment's arguments, so
		// they may add their own keys to it.
		ContentFragment<HierarchicalElement, HierarchicalManager> fragment = initializeDisplayFragment(extras);
		fragment.setArguments(extras);
		
		return fragment;
	}
	
	// HTML
	/**
	 * Replaces <img src="photos/EasterEgg_1.png"> to <img src="/path/to/photo"> when the image has been
	 * previously added to the manager.
	 */
	protected static String ReplaceImagePaths(String originalText, AbstractBitmapManager bitmaps) {
		StringBuilder sb = new StringBuilder();
		
		// Spaces are collapsed before tabs become spaces, so "a\t b" ends up as "a  b" with two
		// spaces.
		String	html = originalText.replaceAll("( )+", " ").replaceAll("\t", " ");				
		int pos0 = 0;
		
		for (int pos = html.indexOf(ImageBeginning, pos0); pos >= 0; pos = html.indexOf(ImageBeginning, pos0)) {
			sb.append(html.subSequence(pos0, pos));
			
			// get image key, get path from manager
			sb.append(ImageBeginning);
			
			pos += ImageBeginningLength;
			int pos1 = html.indexOf("\"", pos);
			
			String key = html.substring(pos, pos1);
			String imagePath;
			if (bitmaps.containsKey(key)) {
				// associate key and image
				imagePath = bitmaps.getAbsolutePathForKey(key);
			} else {
				// Keys the bitmap manager does not know are treated as files bundled in the app's
				// assets.
				imagePath = ("file:///android_asset/"+key);
			}
			// append image source
			if (imagePath == null) {
				imagePath = "";
			}
			sb.append(imagePath);
			pos0 = pos1;
		}
		String endingText = html.substring(pos0, html.length());
		sb.append(endingText);
		
		return sb.toString();
	}
}
