/*
 * Resolves the element a fragment shows from its arguments. A serialized element is taken as it
 * is; otherwise a manager key plus either a unique id or an index is stored. The manager and the
 * element are looked up lazily on first use and cached. getElement is final, so subclasses change
 * the lookup through initializeElement.
 */
package com.brilalio.content.ui.fragment;

import android.os.Bundle;

import com.brilalio.NudgeFragment;
import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;
import com.brilalio.content.ui.IContentUserInterface;

import java.io.Serializable;

/**
 * Shows an individual IContentElement. The element can be passed serialized in the arguments,
 * or as the ContentManager's key plus the element's unique id or index.
 */
public abstract class ContentFragment<ElementClass extends IContentElement, ManagerClass extends IContentManager<ElementClass>>
        extends NudgeFragment
        implements IContentUserInterface<ElementClass, ManagerClass> {

    //Used for Nudge to relink the fragment to the correct ContentManager
    protected String managerKey = null;
    /**
     * Not stored; looked up again from managerKey through the application.
     */
    private transient ManagerClass manager = null;

    //Used for indexing the content in the Adapters
    protected int elementIndex = -1;
    protected Serializable elementUniqueId = null;
    private transient ElementClass element = null;

    @Override
    protected void configureFromArguments(Bundle arguments) {
        super.configureFromArguments(arguments);
        if (arguments != null) {
            // A serialized element takes priority; the manager key is then not read and managerKey
            // stays null.
            if (arguments.containsKey("nudge.serializedElement")) {
                element = (ElementClass) arguments.getSerializable("nudge.serializedElement");
            } else if (arguments.containsKey("nudge.manager")) {
                managerKey = arguments.getString("nudge.manager");
                // A unique id takes priority over an index when both are present.
                if (arguments.containsKey("nudge.elementUniqueId")) {
                    elementUniqueId = arguments.getSerializable("nudge.elementUniqueId");
                } else if (arguments.containsKey("nudge.elementIndex")) {
                    elementIndex = arguments.getInt("nudge.elementIndex");
                }
            }
        }
    }

    protected ManagerClass getManager() {
        if (manager == null) {
            manager = initializeManager();
        }
        return manager;
    }

    protected ManagerClass initializeManager() {
        // Looks the manager up by the key read from the arguments.
        return (ManagerClass) getNudgeApplication().getContentManager(managerKey);
    }

    protected final ElementClass getElement() {
        // Cached only once non-null, so a null result makes the next call try the lookup again.
        if (element == null) {
            element = initializeElement();
        }
        return element;
    }

    protected ElementClass initializeElement() {
        ElementClass e = null;
        ManagerClass m = getManager();
        // Looks up by unique id first; the index is used only when no id was given and it is not
        // negative.
        if (elementUniqueId != null) {
            e = m.getElement(elementUniqueId);
        } else if (elementIndex >= 0) {
            e = m.elementAt(elementIndex);
        }
        return e;
    }
}
