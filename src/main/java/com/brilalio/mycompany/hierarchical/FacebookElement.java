/*
 * Represents a Facebook page whose page id is the element's description. It parses nothing from
 * its XML, always reports content and is shown in a web view fragment. getURLString builds the
 * page URL from the company's app id and that page id, or returns an empty string when the id is
 * empty.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import com.brilalio.content.ui.fragment.ContentFragment;

import org.jdom2.Element;

public class FacebookElement extends HierarchicalElement {

    private static final long serialVersionUID = -5094167818289355868L;

    public FacebookElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
        super(manager, parent, xmlElement);
    }

    @Override
    protected boolean hasContent() {
        return true;
    }

    @Override
    protected boolean needsToParseGallery() {
        return false;
    }

    @Override
    protected void parseXML(Element xmlElement) {

    }

    public String getURLString() {
        return getFacebookPageId().isEmpty()
                ? ""
                : String.format("https://pages.example/facebook/index.php?id=%s&page=%s",
                getCompany().getAppId(),getFacebookPageId());
    }


    public String getFacebookPageId() {
        return getDescription();
    }

    @Override
    protected ContentFragment<HierarchicalElement, HierarchicalManager> initializeDisplayFragment(Bundle preparedArguments) {
        return new WebViewDetailFragment();
    }
}
