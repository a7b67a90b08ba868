/*
 * Pages follow the manager live: count and titles are read from it on each call. createFragment
 * builds each page, and getItem adds default arguments when the subclass set none.
 */
package com.brilalio.content.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brilalio.content.IContentElement;
import com.brilalio.content.IContentManager;

/**
 * One page per element of a content manager; each page is a fragment that createFragment builds.
 */
public abstract class FragmentContentManagerPagerAdapter<ElementClass extends IContentElement,
        ManagerClass extends IContentManager<ElementClass>,
        FragmentClass extends Fragment>
        extends FragmentPagerAdapter {

    protected final ManagerClass manager;
    protected final String managerKey;

    public FragmentContentManagerPagerAdapter(FragmentManager fm, Context context, ManagerClass manager, String managerKey) {
        super(fm);
        this.manager = manager;
        this.managerKey = managerKey;
    }

    @Override
    public int getCount() {
        // Read live, so after the manager changes, the pager needs notifyDataSetChanged to see the
        // new count.
        return manager.count();
    }

    /**
     * A page created without arguments gets the manager key and its position as element index,
     * the arguments a ContentFragment reads.
     */
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps fragments per position, so getItem runs only for positions
        // that have no fragment yet.
        FragmentClass fragment = createFragment(position);
        // A fragment that already has arguments keeps them untouched, even if they lack these two
        // keys.
        if (fragment.getArguments() == null) {
            Bundle arguments = new Bundle();
            arguments.putString("nudge.manager", managerKey);
            arguments.putInt("nudge.elementIndex", position);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return manager.elementAt(position).getSummary();
    }

    protected abstract FragmentClass createFragment(int position);
}
