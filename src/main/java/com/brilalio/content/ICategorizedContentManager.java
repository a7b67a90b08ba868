/*
 * Adds tree navigation to a content manager: callers reach categories from the root, either
 * directly or by a path of child indexes, such as {2, 0} for the first child of the root's third
 * child.
 */
package com.brilalio.content;

/**
 * A content manager whose elements are arranged in a tree of categories.
 */
public interface ICategorizedContentManager<CategoryClass extends IContentCategory<ElementClass>,
                                            ElementClass extends ICategorizedContentElement>
        extends IContentManager<ElementClass> {

    public CategoryClass getRootCategory();

    /**
     * @param indexPath child indexes from the root category down; an empty path is the root
     */
    public CategoryClass getCategory(int[] indexPath);
}
