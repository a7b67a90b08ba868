/*
 * Groups a list of "data" child elements under an optional subtitle, and stands in for its child
 * when it has exactly one. parseXML builds the children through the manager. The display fragment,
 * title, attachments and display mode then either delegate to that sole child or fall back to the
 * base element. Any other number of children shows a paged list instead.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import com.brilalio.content.ui.fragment.ContentFragment;

import java.util.List;

import org.jdom2.Element;

public class DataCollectionElement extends HierarchicalElement {

    private static final long serialVersionUID = -4692102489596973052L;

    protected String subtitle;
    public String getSubtitle() { return subtitle; }

    public DataCollectionElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
        super(manager, parent, xmlElement);
    }

    @Override
    protected boolean needsToParseGallery() {
        return false;
    }

    @Override
    protected void parseXML(Element e) {
        subtitle = e.getChildText("subtitle");

        List<Element> datas = e.getChildren("data");
        for(Element data : datas) {
            // The manager may return null for a node; such nodes are skipped, so there can be
            // fewer children than "data" nodes.
            HierarchicalElement element = getManager().initializeElementForXMLNode(data, this);
            if(element!=null) {
                children.add(element);
            }
        }
    }

    @Override
    public ContentFragment<HierarchicalElement, HierarchicalManager> initializeDisplayFragment(Bundle preparedArguments) {
        List<HierarchicalElement> children = getChildren();
        ContentFragment<HierarchicalElement, HierarchicalManager> fragment;
        // Zero children also take the list branch, giving a pager with no pages, while two or more
        // children give one page per child.
        if(children.size()==1) {
            // shows element directly
            HierarchicalElement element = children.get(0);
            // The child's navigation path is written into the same arguments bundle, so the
            // fragment built from it is keyed to the child rather than to this element.
            preparedArguments.putIntArray(HierarchicalElementFragment.EXTRA_KEY_ELEMENT_PATH, element.getNavigationPath());
            fragment = element.initializeDisplayFragment(preparedArguments);
        } else {
            // shows list
            fragment = new HierarchicalDataCollectionFragment();
        }
        return fragment;
    }

    @Override
    protected boolean hasContent() {
        return children.size()>0;
    }


    /**
     *
     * Depending on the number of children, returns itself or the sole child
     */
    protected HierarchicalElement getElementToReferTo() {
        return children.size()==1 ?
                children.get(0) :
                this;
    }

    /**
     * If has a single child, derive its title from it
     */
    @Override
    public String getValidTitle() {
        HierarchicalElement elementToRefer = getElementToReferTo();
        // Only a sole child with a valid title is used. For example, a single untitled child, or
        // three children, fall back to this element's own title.
        return elementToRefer!=this && elementToRefer.hasValidTitle() ?
                elementToRefer.getValidTitle() :
                super.getValidTitle();
    }

    /**
     * If has a single child, derive its attachments list
     */
    @Override
    public List<Attachment> getAttachments() {
        HierarchicalElement elementToRefer = getElementToReferTo();
        return elementToRefer!=this ?
                elementToRefer.getAttachments() :
                super.getAttachments();
    }

    /**
     * If has a single child, derive its display mode
     */
    @Override
    public DisplayMode getPreferredDisplayMode() {
        HierarchicalElement elementToRefer = getElementToReferTo();
        return elementToRefer!=this ?
                elementToRefer.getPreferredDisplayMode() :
                super.getPreferredDisplayMode();
    }
}
