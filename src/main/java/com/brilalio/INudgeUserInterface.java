/*
 * Lets shared screen setup code, given either an activity or a fragment, learn which layout to
 * inflate and how to set up the action bar without knowing which of the two it has.
 */
package com.brilalio;

import org.weltalor.bitmap.AbstractBitmapManager;

/**
 * What NudgeActivity and NudgeFragment share: the layout to load, the action bar's title, icon and
 * home button, and the way to the activity, application and bitmap manager.
 */
public interface INudgeUserInterface {

    /**
     * @return the layout to inflate, or 0 for none
     */
    public int getLayoutResource();

    public String getActionBarTitle();

    /**
     * @return the icon resource, or 0 for none
     */
    public int getActionBarIconRes();

    public boolean actionBarHomeAsUpButton();

    public boolean actionBarHomeEnabled();

    public NudgeActivity getNudgeActivity();

    public NudgeApplication getNudgeApplication();

    public AbstractBitmapManager getBitmapManager();
}
