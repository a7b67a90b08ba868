/*
 * Represents one file attached to a hierarchical element: a remote id and file path fixed at
 * construction, plus an editable title, description and HTML-div description. The owning element
 * is reached only through a weak reference. Extra data for the file is looked up on that element
 * by the file path.
 */
package com.brilalio.mycompany.hierarchical;

import com.brilalio.content.ExtraData;

import java.lang.ref.WeakReference;

public class Attachment {
    protected final String remoteId;
    protected String description;
    protected String divDescription;
    public String getFilepath() { return this.filepath; }
    protected final String filepath;
    public String getRemoteId() { return remoteId; }
    public String getDescription() { return description; }
    public String getDivDescription() { return divDescription; }
    protected String title;
    public String getTitle() { return title; }

    public void setDescription(String description) { this.description = description; }
    public void setDivDescription(String divDescription) { this.divDescription = divDescription; }
    public void setTitle(String title) { this.title = title; }

    /**
     * A weak reference does not keep the element alive, so getParentElement returns null once the
     * element has been collected.
     */
    protected final WeakReference<HierarchicalElement> elementRef;

    public Attachment(HierarchicalElement element, String remoteId, String filepath) {
        if(element == null) {
            throw new IllegalArgumentException("Element can't be null");
        }

        this.elementRef = new WeakReference<HierarchicalElement>(element);
        this.remoteId = remoteId;
        this.filepath = filepath;
    }

    public HierarchicalElement getParentElement() {
        return elementRef.get();
    }

    public ExtraData getExtraData() {
        return getParentElement().getExtraData(filepath);
    }
}
