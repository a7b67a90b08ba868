/*
 * Gives every categorized element a back pointer to its category, alongside the updatable element
 * state it inherits.
 */
package com.brilalio.content;

/**
 * An element of a CategorizedManagerBase. CategoryBase.addElement keeps category pointing at the one
 * category whose list holds it.
 */
public abstract class CategorizedElementBase extends UpdatableContentElement implements ICategorizedContentElement {
    private static final long serialVersionUID = 4386245520339911607L;

    /**
     * Transient, so a deserialized element comes back with a null category.
     */
    protected transient CategoryBase<?> category;

    public CategorizedElementBase(AbstractUpdatableManager<?> manager) {
        super(manager);
    }
}
