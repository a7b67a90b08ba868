/*
 * Builds a table node whose children are DataCollectionElements, one for each dataCollection
 * element under sections/section. It parses a gallery, borrows its title from its parent or the
 * manager, and is shown through a HierarchicalListFragment.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;

import com.brilalio.content.ui.fragment.ContentFragment;

import java.util.List;

import org.jdom2.Element;

/**
 * Hoja de cálculo con datos varios, que se muestra siempre de la misma manera.
 */
public class TableElement extends HierarchicalElement {

  private static final long serialVersionUID = 134654999525961383L;

  public TableElement(HierarchicalManager manager, HierarchicalElement parent, Element xmlElement) {
    super(manager, parent, xmlElement);
  }

  @Override
  protected boolean needsToParseGallery() {
    return true;
  }

  /** Procesa los hijos del elemento
   * <table>
   *   <sections>
   *     <section>
   *       <dataCollection>  ^ siempre uno
   *       </dataCollection>
   *     </section>
   *   </sections>
   * </table> */
  @Override
  protected void parseXML(Element e) {
    // Both sections and section must be present. getChild returns only the first match, so only
    // the first section's collections are read.
    Element section = e.getChild("sections").getChild("section");
    List<Element> dataCollections = section.getChildren("dataCollection");
    for (Element dc : dataCollections) {
      // Each collection gets this table as its parent and is added in document order.
      HierarchicalElement element = new DataCollectionElement(getManager(), this, dc);
      children.add(element);
    }
  }

  @Override
  public String getValidTitle() {
    HierarchicalElement parent = getParent();
    // For example, a parent whose title is valid gives the parent's title; with no parent, or a
    // parent without a valid title, the manager's title is used.
    return (parent != null && parent.hasValidTitle()) ? parent.getTitle() : getManager().getTitle();
  }
  
  @Override
  public ContentFragment<HierarchicalElement, HierarchicalManager> initializeDisplayFragment(Bundle preparedArguments) {
    return new HierarchicalListFragment();
  }

  @Override
  protected boolean hasContent() {
    return true;
  }
}
