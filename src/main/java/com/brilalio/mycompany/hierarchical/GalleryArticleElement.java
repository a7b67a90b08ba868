package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Leaf article whose HTML comes from "divdescription". If it contains an iframe, the iframe's src
 * URL is kept and a web view fragment is used instead.
 */
public class GalleryArticleElement extends HierarchicalElement {
    
    private static final long serialVersionUID = 1165784615364353829L;

    public GalleryArticleElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
        super(manager, parent, xmlElement);
    }

    public String getArticle() { return article; }
    protected String article;

    public String getURLString() { return URLString; }
    protected String URLString;

    @Override
    protected boolean needsToParseGallery() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public boolean containsIFrame() { return containsIFrame; }
    protected boolean containsIFrame;


    @Override
    protected void parseXML(Element e) {
        this.article = StringUtils.defaultString(e.getChildTextTrim("divdescription"));

        int iframeIndex = article.indexOf("<iframe");
        containsIFrame = iframeIndex >= 0;

        if(containsIFrame) {
            // Takes the first src= from the iframe on, up to the next of the quote that follows it,
            // double or single. E.g. <iframe src="u"> and <iframe src='u'> give URLString "u".
            int srcIndex = article.indexOf("src=", iframeIndex);
            if(srcIndex >= 0) {
                String subsrc = article.substring(srcIndex + 4);
                URLString = StringUtils.substringBetween(subsrc, StringUtils.left(subsrc, 1));
            }
        }
    }

    /**
     * True only for a null or empty description plus exactly one attachment; such an article opens
     * as an external file.
     */
    public boolean hasOnlyAnAttachment() {
        return (getDescription()==null || getDescription().isEmpty())
                && getAttachments().size()==1;
    }

    @Override
    public DisplayMode getPreferredDisplayMode() {
        return hasOnlyAnAttachment() ? DisplayMode.ExternalFile : DisplayMode.InternalFragment;
    }

    @Override
    public String getHtmlSummary() {
        // Summary order: the sole attachment's divdescription, then the own description, then the
        // parent's description.
        String summary;
        if(hasOnlyAnAttachment()) {
            Attachment firstAttachment = getAttachments().get(0);
            summary = firstAttachment.getDivDescription();
        } else if(getDescription()!=null) {
            summary = getDescription();
        } else {
            summary = getParent().getDescription();
        }

        return ReplaceImagePaths(summary, getBitmapManager());
    }

    public String getHTMLContent() {
        // The article followed by every attachment's divdescription, in order, with image paths
        // replaced.
        String ret = getArticle();
        for(Attachment att : getAttachments()) {
            ret += att.getDivDescription();
        }
        return ReplaceImagePaths(ret, getBitmapManager());
    }

    @Override
    public HierarchicalElementFragment initializeDisplayFragment(Bundle preparedArguments) {
        return containsIFrame ?
                new WebViewDetailFragment() :
                new GalleryArticleDetailFragment();
    }

    /**
     * Falls back to the parent's title when this element has no title of its own,
     * unless the parent has this element as its only child and an empty title.
     */
    @Override
    public String getValidTitle() {
        String ownTitle = getTitle();

        if(ownTitle==null || ownTitle.length()<=0) {
            // A sole child whose parent has an empty title keeps its own null or empty title.
            boolean parentRepresentsItself = getParent().getChildren().size()==1;
            if (!parentRepresentsItself || !StringUtils.isEmpty(getParent().getTitle()))
                ownTitle = getParent().getTitle();
        }

        return ownTitle;
    }

    @Override
    protected boolean hasContent() {
        // Content means non-empty article text or an embedded iframe.
        return article.length()>0 || containsIFrame;
    }
}
