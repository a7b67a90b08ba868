/*
 * Holds one gallery picture: a fixed image key, plus a title and description set after
 * construction, either of which may stay null.
 */
package com.brilalio.mycompany.gallery;

import java.io.Serializable;

/**
 * One gallery picture: the bitmap manager key of its image, with an optional title and description.
 */
public class GalleryElement implements Serializable {
	private static final long serialVersionUID = 2893512076151520418L;

	protected final String imageKey;
	protected String title, description;

	public GalleryElement(String imageKey) {
		this.imageKey = imageKey;
	}

	public String getImageKey() { return imageKey; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	/**
	 * True when title or description has at least one character; nulls and empty strings both
	 * count as no text.
	 */
	public boolean hasText() {
		return (title != null && title.length() > 0) || (description != null && description.length() > 0);
	}
}
