package com.brilalio.content.ui;

import com.brilalio.INudgeUserInterface;
import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

/**
 * A Nudge user interface that shows content of a manager.
 */
public interface IContentUserInterface<ElementClass extends IContentElement, ManagerClass extends IContentManager<ElementClass>>
        extends INudgeUserInterface {
}
