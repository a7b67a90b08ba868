package com.brilalio.content;

/**
 * An element that sits in a category of an ICategorizedContentManager.
 */
public interface ICategorizedContentElement extends IContentElement {
}
