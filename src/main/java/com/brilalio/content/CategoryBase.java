package com.brilalio.content;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CategoryBase<ElementClass extends CategorizedElementBase> implements IContentCategory<ElementClass> {
    private static final long serialVersionUID = -5337297362359413088L;

    /**
     * A root has an empty reference, and a category taken out by removeChild or removeAllChildren
     * has null; isRootCategory and getParent accept both.
     */
    protected transient WeakReference<CategoryBase<ElementClass>> parent = new WeakReference<CategoryBase<ElementClass>>(null);
    protected int depth = 0;
    
    protected final List<CategoryBase<ElementClass>> children = new ArrayList<CategoryBase<ElementClass>>();
    protected final List<ElementClass> elements = new ArrayList<ElementClass>();
    
    protected int indexInParent = -1;
    public int getIndexInParent() {
        return indexInParent;
    }
    
    /**
     * Weak so a category does not keep its manager reachable; getManager can return null once the
     * manager is gone.
     */
    private final transient WeakReference<CategorizedManagerBase<?, ?>> managerRef;
    
    public CategoryBase(CategorizedManagerBase<?, ?> manager) {
        managerRef = new WeakReference<CategorizedManagerBase<?, ?>>(manager);
    }
    
    /**
     * Get the {@link IContentManager} which created this Category
     */
    public CategorizedManagerBase<?, ?> getManager() {
        return managerRef.get();
    }
    
    /**
     * Return true if this category is a root category, false otherwise. Root
     * categories should be returned from
     * {@link CategorizedManagerBase#getRootCategory()} and shouldn't be used
     * as normal categories.
     */
    public final boolean isRootCategory() { return parent == null || parent.get() == null; }
    
    /**
     * Get the optional parent category. Root categories return null in this 
     * method.
     */
    public CategoryBase<ElementClass> getParent() { return parent == null ? null : parent.get(); }
    
    /**
     * Get the depth of this category, counting from the root categories
     */
    public int getDepth() { return depth; }
    
    public void clear() {
        removeAllChildren();
        removeAllElements();
    }
    
    /**
     * Gets an array with the indices that indicate the location of this 
     * category in the hierarchy. A category with path [2, 0, 1] is the second
     * child of the first child of the third root category.
     */
    public int [] getIndexPath() {
        // The array length equals depth, and each step up the tree fills one slot from the end.
        // For example, a category at depth 3 under root children 2 then 0, itself at index 1,
        // gives [2, 0, 1]. This relies on addChild and removeChild keeping depth and indexInParent
        // current.
        int [] path = new int [depth];
        CategoryBase<ElementClass> category = this;
        
        for (int i=depth-1; i>= 0; --i) {
            path[i] = category.indexInParent;
            category = category.getParent();
        }
        
        return path;
    }
    
    /**
     * Get a category by key identifier
     * @param keyId key identifier of the child category
     * @return the child category with the given {@code keyId}, or null if it 
     *     wasn't found
     */
    public CategoryBase<ElementClass> getChild(String keyId) {
        CategoryBase<ElementClass> ret = null;
        
        // The first child with an equal key wins if keys repeat; a null keyId never matches.
        for (CategoryBase<ElementClass> c : children) {
            if (c.getKeyIdentifier().equals(keyId)) {
                ret = c;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Returns the children of this category
     */
    public CategoryBase<ElementClass> childrenAt(int index) { return children.get(index); }
    public List<CategoryBase<ElementClass>> getChildren() { return children; }
    public List<CategoryBase<ElementClass>> getChildrenRecursive() {
        ArrayList<CategoryBase<ElementClass>>  ret = new ArrayList<CategoryBase<ElementClass>>();
        // Pre-order: each child is followed by all of its descendants.
        for (CategoryBase<ElementClass> c : children) {
            ret.add(c);
            ret.addAll(c.getChildrenRecursive());
        }
        return ret;
    }
    public int countChildren() { return children.size(); }
    public int countChildrenRecursive() { 
        int count = children.size();
        for (CategoryBase<ElementClass> c : children) {
            count += c.countChildrenRecursive();
        }
        return count;
    }
    
    /**
     * Must run after any removal, because later siblings shift down one position.
     */
    protected void updateChildrenIndices() {
        for (int i=0; i<children.size(); ++i) {
            children.get(i).indexInParent = i;
        }        
    }
    /**
     * Sets depth for the whole subtree, since a moved category's descendants move with it.
     */
    private void updateDepth(int depth) {
        this.depth = depth;
        for (CategoryBase<ElementClass> child : children) {
            child.updateDepth(depth + 1);
        }
    }
    
    public void addChild(IContentCategory<? extends ElementClass> child) { 
        // Categories that are not CategoryBase are ignored without error.
        if (child instanceof CategoryBase<?>) {
            @SuppressWarnings("unchecked")
            CategoryBase<ElementClass> childBase = (CategoryBase<ElementClass>)child;

            // Adding a category that is already a child of this one is a no-op, so no child
            // appears twice. A child taken from another parent is removed there first, so it sits
            // in only one children list.
            if (childBase.getParent() != this) {
                if (childBase.getParent() != null) {
                    childBase.getParent().removeChild(childBase);
                }
                childBase.parent = new WeakReference<CategoryBase<ElementClass>>(this);
                childBase.updateDepth(depth + 1);
                // Taken before the add, so the new child's index is its position in the list.
                childBase.indexInParent = children.size();
                children.add(childBase);
            }
        }
    }
    public void removeChild(IContentCategory<? extends ElementClass> child) { 
        @SuppressWarnings("unchecked")
        CategoryBase<ElementClass> childBase = (CategoryBase<ElementClass>)child;
        children.remove(childBase);
        childBase.updateDepth(0);
        childBase.parent = null;
        updateChildrenIndices();
    }
    
    public void removeChild(int index) {
        CategoryBase<ElementClass> childBase = children.get(index);
        children.remove(index);
        childBase.updateDepth(0);
        childBase.parent = null;
        updateChildrenIndices();
    }
    
    public void removeAllChildren() {
        for (CategoryBase<ElementClass> childBase : children) {
            childBase.updateDepth(0);
            childBase.parent = null;
        }
        children.clear();
    }
        
    /**
     * Return the elements of this category
     */
    public ElementClass elementAt(int index) { return elements.get(index); }
    public List<ElementClass> getElements() { return elements; }
    public int countElements() { return elements.size(); }
    public int countElementsRecursive() { 
        int count = elements.size();
        for (CategoryBase<ElementClass> c : children) {
            count += c.countElementsRecursive();
        }
        return count;
    }
    
    public void addElement(ElementClass element) { 
        // An element sits in one category's list at a time; adding it here takes it out of its
        // previous category.
        if (element.category != this) {
            if (element.category != null) {
                element.category.elements.remove(element);
            }
            element.category = this;
            elements.add(element);
        }
    }
    public void removeElement(ElementClass element) { 
        if (elements.remove(element)) element.category = null;
    }
    public void removeElement(int index) {
        elements.remove(index).category = null;
    }
    
    public void removeAllElements() {
        for (ElementClass element : elements) {
            element.category = null;
        }
        elements.clear();
    }

    /**
     * Gets all the elements of this category and it's children categories
     */
    public List<ElementClass> getElementsRecursive() {
        // A new list, so callers can change it without touching this category. The order is own
        // elements, then children depth-first, which is the order elementAtPositionRecursive
        // indexes.
        List<ElementClass> ret = new ArrayList<ElementClass>(elements);
        for (CategoryBase<ElementClass> child : children) {
            ret.addAll(child.getElementsRecursive());
        }
        return ret;
    }
    

    /** 
     * Collects the extra datas of the elements inside this category and of
     * its children categories (and their children...)
     */
    public Map<String, ExtraData> getExtraDatas() {
        // Children's entries go in first, so an entry from this category's own elements replaces a
        // child's entry with the same path.
        Map<String, ExtraData> datas = new HashMap<String, ExtraData>();

        for (CategoryBase<ElementClass> child : children) {
            datas.putAll(child.getExtraDatas());
        }
        
        for (ElementClass e : elements) {
            Map<String, ExtraData> childDatas = e.getExtraDatas();
            if (childDatas != null) {
                datas.putAll(childDatas);
            }
        }
        
        return datas;
    }

    public void freeResources(boolean aggresive) {
        for (CategoryBase<ElementClass> c : children) {
            c.freeResources(aggresive);
        }
        for (ElementClass e : elements) {
            e.freeResources(aggresive);
        }
    }
    
    public void deleteContentFiles() {
        for (CategoryBase<ElementClass> c : children) {
            c.deleteContentFiles();
        }
        for (ElementClass e : elements) {
            e.deleteContentFiles();
        }
    }
    
    /**
     * Example: with 2 own elements and children holding 3 and 4, index 6 becomes 4 after this
     * level. The first child covers 0..2, so the lookup continues in the second child at index 1.
     * Each step recounts the child subtree.
     */
    public ElementClass elementAtPositionRecursive(int index) {
        int ownElementCount = elements.size();
        
        // Check if it is in this level
        if (index < ownElementCount) {
            return elements.get(index);
        }
        
        // If not at this level, continue with children
        index -= ownElementCount;
        int currentCount = 0;
        
        for (CategoryBase<ElementClass> c : children) {
            int childCount = c.countElementsRecursive();
            if (currentCount + childCount > index) {
                return c.elementAtPositionRecursive(index -  currentCount);
            }
            currentCount += childCount;
        }
        
        // Reached when index is at least the total element count.
        throw new IndexOutOfBoundsException("Index greater than number of elements: " + countElementsRecursive());
    }
}
