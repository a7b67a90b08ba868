/*
 * Keeps a manager's content in a tree of categories under a single root that the subclass builds
 * in its constructor, and answers counting, listing, lookup, cleanup and file deletion by walking
 * that tree recursively. Each override that resets or deletes content calls the superclass first
 * and then works on the root.
 */
package com.brilalio.content;

import android.content.Context;

import java.net.URL;
import java.util.List;

import org.weltalor.download.DownloadManager;

public abstract class CategorizedManagerBase <CategoryClass extends CategoryBase<ElementClass>, 
                                                ElementClass extends CategorizedElementBase> 
        extends AbstractUpdatableManager<ElementClass> 
        implements ICategorizedContentManager<CategoryClass, ElementClass> {
    
    protected final CategoryClass rootCategory;
    
    public CategorizedManagerBase(DownloadManager dlManager, URL apiURL, Context newContext, String localPath) {
        super(dlManager, apiURL, newContext, localPath);
        // This runs before the subclass's own field initializers, so initializeRootCategory cannot
        // rely on subclass fields.
        rootCategory = initializeRootCategory();
    }
    protected abstract CategoryClass initializeRootCategory();

    public CategoryClass getRootCategory() {
        return rootCategory;
    }
    
    /**
     * Only the root's direct children are counted, not deeper categories.
     */
    public int countRootCategories() {
        return rootCategory.getChildren().size();
    }
    
    /**
     * The root object itself is kept and only emptied, so a reference returned by getRootCategory
     * stays valid. Detached children get depth 0 and no parent.
     */
    protected void  purgeBeforeParsingLocalData() {
        super.purgeBeforeParsingLocalData();
        rootCategory.removeAllChildren();
        rootCategory.removeAllElements();
    }
    
    protected void clearAll() {
        super.clearAll();
        rootCategory.clear();
    }

    public int count() {
        int ret = rootCategory.countElementsRecursive();
        return ret;
    }
    public List<ElementClass> allElements() {
        List<ElementClass> ret = rootCategory.getElementsRecursive();
        return ret;
    }
    public List<CategoryBase<ElementClass>> allCategories() {
        List<CategoryBase<ElementClass>> ret = rootCategory.getChildrenRecursive();
        return ret;
    }
    /**
     * Positions count the root's own elements first, then each child subtree in order. With 2 root
     * elements and a first child holding 3, position 4 becomes index 2 inside that child.
     */
    public ElementClass elementAt(int position) {
        return rootCategory.elementAtPositionRecursive(position);
    }
    
    @SuppressWarnings("unchecked")
    public CategoryClass getCategory(int [] indexPath) {
        // An empty path returns the root. A path like [1, 0] picks the root's second child, then
        // that child's first child.
        CategoryClass category = rootCategory;
        
        for (int i=0; i<indexPath.length; i++) {
            int index = indexPath[i];
            
            // Only the upper bound is checked; a negative index fails inside List.get instead.
            if (index >= category.getChildren().size()) {
                throw new IndexOutOfBoundsException("Category index exceeds size: " + index + "-" 
                        + category.getChildren().size() + "(" + indexPath + ")");
            }
            // The cast is unchecked, so a child of another CategoryBase subclass fails only where
            // the caller uses it.
            category = (CategoryClass)category.getChildren().get(index);
        }
        
        return category;
    }

    public void freeResources(boolean aggresive) {
        rootCategory.freeResources(aggresive);
    }
    
    public void deleteContentFiles(boolean removeMainFile) {
        super.deleteContentFiles(removeMainFile);
        rootCategory.deleteContentFiles();
    }
}
