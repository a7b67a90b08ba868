/*
 * Builds the element tree from a feed document shaped data > cells > cell. Each child node of the
 * first cell is passed through a dispatch on its tag name. table, dataCollection, dataDetails and
 * data become elements, and other tags give null and are skipped. The dataDetails branch further
 * splits on the contentType attribute and on a cv child. Root elements are appended in document
 * order. Paths are resolved from the first one, and getMainActivityFragment shows that element.
 */
package com.brilalio.mycompany.hierarchical;

import com.brilalio.NudgeFragment;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;

import java.util.List;

import org.weltalor.util.Logger;
import org.jdom2.Element;

/**
 * Main data root is:
 * <data>
 * 	<cells> <cell> ...root elements... </cell> </cells>
 * </data>
 */
public class HierarchicalManager extends FeedManager<HierarchicalElement> {

	private static final long serialVersionUID = -3223517618259390811L;

	public HierarchicalManager(Company company, Element xmlElement) {
		super(company, xmlElement);
	}
	
	// MAIN METHODS
	
	@Override
	@SuppressWarnings("unchecked")
	protected boolean processMainDataRoot(Element dataRoot) {
		// Clears earlier state first, so parsing again does not append the roots a second time.
		purgeBeforeParsingLocalData();
		
		// Only the first cell is read; a missing "cells" node makes getChild return null and the
		// chained call throws.
		Element cellNode = dataRoot.getChild("cells").getChild("cell");
		
		cellDescriptor.configure(cellNode);
		
		title = cellNode.getChildText("title");
		
		// getChildren returns every child, including title; nodes with unknown names come back
		// null and are not appended.
		List<Element> children = cellNode.getChildren();
		for (Element rootNode : children) {
			HierarchicalElement rootElement = initializeElementForXMLNode(rootNode, null);
			if (rootElement != null) {
				
				appendElement(rootElement);
			}
		}
		
		return true;
	}
	
	public HierarchicalElement initializeElementForXMLNode(Element xmlNode, HierarchicalElement parentNode) {
		HierarchicalElement rootElement = null;
		
		final String nodeName = xmlNode.getName();
		// Exact, case-sensitive tag matching; any other name yields null.
		if (nodeName.equals("table")) {
			rootElement = parseTableElement(xmlNode, parentNode);
		} else if (nodeName.equals("dataCollection")) {
			rootElement = parseDataCollectionElement(xmlNode, parentNode);
		} else if (nodeName.equals("dataDetails")) {
			rootElement = parseDataDetailsElement(xmlNode, parentNode);
		} else if (nodeName.equals("data")) {
			rootElement = parseDataElement(xmlNode, parentNode);
		}
		
		return rootElement;
	}
	
	protected HierarchicalElement parseTableElement(Element xmlNode, HierarchicalElement parentNode) {
		return new TableElement(this, parentNode, xmlNode);
	}

	protected HierarchicalElement parseDataCollectionElement(Element xmlNode, HierarchicalElement p) {
		return new DataCollectionElement(this, p, xmlNode);
	}
	
	protected HierarchicalElement parseDataDetailsElement(Element xmlNode, HierarchicalElement p) {
		// A missing or empty contentType counts as "local".
		String  contentType = xmlNode.getAttributeValue("contentType");
		if (contentType == null || contentType.isEmpty()) {
			contentType = "local";
		}
		
		HierarchicalElement e = null;
		if (contentType.equals("local")) {
			// Local details with a cv child become a PersonElement, and otherwise a
			// GalleryArticleElement.
			Element cv = xmlNode.getChild("cv");
			if (cv != null) {
				e = new PersonElement(this, p, xmlNode);
			} else {
				e = new GalleryArticleElement(this, p, xmlNode);
			}
		} else if (contentType.equals("fb")) {
			e = new FacebookElement(this, p, xmlNode);
		} else {
			// Unknown types are logged and return null, so that node is dropped.
			Logger.error(getClass(), "Unrecognized contentType: "+contentType);
		}
		
		return e;
	}
	
	protected HierarchicalElement parseDataElement(Element xmlNode, HierarchicalElement p) {
		HierarchicalElement e = null;
		
		// In a data wrapper, a dataDetails child takes precedence over a table child; with
		// neither, null is returned.
		Element dataDetails = xmlNode.getChild("dataDetails");
		if (dataDetails != null) {
			e = parseDataDetailsElement(dataDetails, p);
		} else {
			Element table = xmlNode.getChild("table");
			if (table != null) {
				e = parseTableElement(table, p);
			}
		}
		
		return e;
	}
	
	public HierarchicalElement getRootElement() {
		// Navigation paths always start from this first appended element, so roots appended later
		// are not reachable through getElementForPath.
		return elementAt(0);
	}
	
	public HierarchicalElement getElementForPath(int[] path) {
		HierarchicalElement elem = getRootElement();
		if (path != null) {
			// E.g. path [2, 0] gives child 0 of the root's child 2; a null or empty path gives the
			// root, and an out-of-range index throws.
			for (int i = 0; i<path.length; i++) {
				elem = elem.getChildren().get(path[i]);
			}
		}
		return elem;
	}
	
	// OVERRIDEN METHODS
	
	@Override
	public NudgeFragment getMainActivityFragment() {
		HierarchicalElement root = getRootElement();
		
		// The root's display fragment carries an empty path, which resolves back to the root.
		return root.getDisplayFragment();
	}
	
}
