/*
 * Reads the imprint's description as the trimmed text of the description child and leaves the rest
 * to the base descriptor.
 */
package com.brilalio.mycompany.imprint;

import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.ExtendedDescriptor;

import org.jdom2.Element;

/**
 * The imprint, read from the company's header element: a title and an HTML description.
 */
public class ImprintDescriptor extends ExtendedDescriptor {
	private static final long serialVersionUID = 5520713329806457391L;

	protected final String description;

	public String getDescription() { return description; }

	public ImprintDescriptor(Company company, Element xmlElement) {
		super(company, xmlElement);
		// Null when the element has no description child, and empty when the child is present but
		// blank.
		description = xmlElement.getChildTextTrim("description");
	}
}
