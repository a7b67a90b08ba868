/*
 * Models one person read from an XML node. parseXML copies the trimmed text of six child elements
 * into fields that are read back through getters. The element is a leaf, skips gallery parsing,
 * uses its full name as its title and is displayed by a PersonDetailFragment.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import com.google.common.base.Joiner;

import org.jdom2.Element;

/** Persona, mostrada con una ficha de contacto. */
public class PersonElement extends HierarchicalElement {

  private static final long serialVersionUID = 8743473739081812545L;

  protected String firstName;
  protected String surname;
  protected String position;
  protected String email;
  protected String phone;
  protected String curriculum;

  public String getCurriculum() {
    return curriculum;
  }
  public String getEmail() {
    return email;
  }
  public String getFirstName() {
    return firstName;
  }
  public String getPhone() {
    return phone;
  }
  public String getPosition() {
    return position;
  }
  public String getSurname() {
    return surname;
  }

  public PersonElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
    super(manager, parent, xmlElement);
  }

  @Override
  protected boolean needsToParseGallery() {
    return false;
  }

  @Override
  protected void parseXML(Element e) {
	// getChildTextTrim yields null for a missing child. The tag names differ from the fields:
	// surname comes from "name", email from "mail" and curriculum from "cv".
	firstName    = e.getChildTextTrim("firstName");
	surname      = e.getChildTextTrim("name");
    position     = e.getChildTextTrim("position");
    email = e.getChildTextTrim("mail");
    phone = e.getChildTextTrim("phone");
    curriculum = e.getChildTextTrim("cv");
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  public String getFullName() {
    // A missing part is left out. For example, firstName "Ana" with no surname gives "Ana".
    return Joiner.on(" ").skipNulls().join(firstName, surname);
  }
  /**
   * The title is the joined full name, so when both name parts are null it is an empty string.
   */
  @Override
  public String getValidTitle() {
    return getFullName();
  }

	@Override
	public HierarchicalElementFragment initializeDisplayFragment(Bundle preparedArguments) {
		return new PersonDetailFragment();
	}

  /** Devuelve la ruta a la imagen cargada por defecto */
  public String getImagePath() {
    // Returns the first key of the inherited bitmaps collection, or null when it holds none.
    return bitmaps.size()>0 ? bitmaps.getKeyAt(0) : null;
  }
  
  @Override
  protected boolean hasContent() {
    return true;
  }
}
