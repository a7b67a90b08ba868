/*
 * Keeps an ordered list of NudgeFragments as a navigation stack whose last element is the one
 * shown in the nav_content_frame container through the child fragment manager. setInitialFragment
 * seeds the bottom entry; pushFragment hides the current top, adds the new fragment with a
 * back-stack entry and appends it; popFragment shows the entry beneath, pops the back stack and
 * drops the last element, and the Back key or action-bar home both call it. Title, icon, menu and
 * visibility calls are handed to the top fragment, and hidden-state changes to every entry. Saving
 * stores each entry's RestoreInfo, which onCreate turns back into fragments and onCreateView
 * replays into the container.
 */
package com.brilalio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brilalio.utils.R;

import java.util.ArrayList;
import java.util.List;

import org.weltalor.util.Logger;

/**
 *
 * This Fragment provides a simple interface to navigate through
 * NudgeFragments by adding/removing them to a stack.
 *
 */
public class NavigationFragment extends NudgeFragment
{   
    /**
     * The stack index is appended when replaying a saved stack, so the third entry is tagged
     * "innerFragment2".
     */
    private static final String TAG_INNER_FRAGMENT = "innerFragment";
    /**
     * The same key holds the list of RestoreInfo both in the saved-state bundle and in the
     * arguments copy made by getRestoreInfo.
     */
    private static final String KEY_STACK_RESTOREINFOS = "nudge.navigationStack";
    
    /**
     * Index 0 is the initial fragment and the last index is the top; getTopFragment reads this
     * list, not the child back stack, and changes made through the getter skip the fragment
     * transactions.
     */
    protected final List<NudgeFragment> fragmentsStack = new ArrayList<NudgeFragment>();
    
    /**
     * Set by onCreate after rebuilding the list, read once by onCreateView to replay every entry
     * into the container, then cleared.
     */
    private boolean fromSavedState = false;
    
    public List<NudgeFragment> getFragmentsStack() { return fragmentsStack; }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The stack comes back from the saved state, or from the arguments that getRestoreInfo
        // keeps it in; onCreateView then rebuilds it.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        // A missing key gives null and leaves the stack as it is; each element is cast to
        // RestoreInfo below.
        ArrayList<?> infos = state == null ? null : (ArrayList<?>) state.getSerializable(KEY_STACK_RESTOREINFOS);
        // Rebuilding only into an empty list keeps entries already present from being duplicated.
        if(infos != null && fragmentsStack.isEmpty())
        {
            for(Object info : infos)
            {
                try
                {
                    // An entry that fails to instantiate is logged and skipped, so the rebuilt
                    // stack can be shorter than the saved one.
                    fragmentsStack.add(((RestoreInfo) info).initialize(getNudgeActivity()));
                }
                catch (IllegalAccessException e)
                {
                    Logger.except(getClass(), e);
                }
                catch (java.lang.InstantiationException e)
                {
                    Logger.except(getClass(), e);
                }
            }
            // Set even when every entry failed, in which case the replay in onCreateView has
            // nothing to add.
            fromSavedState = true;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Bottom-first order is kept, and onCreate reads it back in the same order.
        ArrayList<RestoreInfo> infos = new ArrayList<RestoreInfo>();
        for(NudgeFragment f: fragmentsStack)
        {
            // When an entry is itself a NavigationFragment, its getRestoreInfo carries its own
            // stack, so nested stacks are saved recursively.
            infos.add(f.getRestoreInfo());
        }
        outState.putSerializable(KEY_STACK_RESTOREINFOS, infos);
    }
    
    @Override
    public RestoreInfo getRestoreInfo()
    {
        // A fragment made again from its RestoreInfo gets back only its arguments, so the stack is
        // kept there too.
        RestoreInfo i = super.getRestoreInfo();
        // The arguments are copied so writing the stack into them does not change this fragment's
        // own arguments bundle.
        i.fragmentArguments = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        onSaveInstanceState(i.fragmentArguments);
        return i;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Enabling the options menu makes this fragment receive the menu callbacks that it passes
        // on to the top fragment.
        setHasOptionsMenu(true);
    }
    
    // Action bar properties
    @Override
    public String getActionBarTitle()
    {
        String result = null;
        
        // A null title from the top fragment falls back to this fragment's own title, as does an
        // empty stack.
        if(getTopFragment() != null)
        {
            result = getTopFragment().getActionBarTitle();
        }
        if(result == null)
        {
            result = super.getActionBarTitle();
        }
        return result;
    }

    @Override
    public int getActionBarIconRes()
    {
        // Zero stands for no icon: if the top returns 0, this fragment's own icon resource is
        // used.
        int result = 0;
        
        if(getTopFragment() != null)
        {
            result = getTopFragment().getActionBarIconRes();
        }
        if(result == 0)
        {
            result = super.getActionBarIconRes();
        }
        return result;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Only the top fragment adds or prepares menu items; the hidden entries below contribute
        // none.
        getTopFragment().onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        getTopFragment().onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Every stacked entry, not only the top, is told about the change.
        for(NudgeFragment f: fragmentsStack)
        {
            f.onHiddenChanged(hidden);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            case android.R.id.home:
                // At the initial fragment popFragment returns false, so the home item is reported
                // as not handled.
                result = popFragment();
                break;
                
            default:
                result = getTopFragment().onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    @Override
    public boolean actionBarHomeAsUpButton()
    {
        // With two entries the up arrow is shown; with one there is nothing to go back to.
        return fragmentsStack.size() > 1;
    }
    
    @Override
    public boolean actionBarHomeEnabled()
    {
        return fragmentsStack.size() > 1;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        switch (keyCode)
        {
            // When the user hits the Back key, the top fragment is popped
            // instead of leaving immediately.
            case KeyEvent.KEYCODE_BACK:
                // With one entry left popFragment returns false, so the Back key is reported as
                // not handled.
                result = popFragment();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    //
    // View related methods
    //
    @Override
    public int getLayoutResource()
    {
        return R.layout.fragment_navigation;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        v = super.onCreateView(inflater, container, savedInstanceState);
        
        FragmentManager fm = getChildFragmentManager();
        
        // Each entry is committed in its own transaction: index 0 replaces the container content,
        // and each later one hides its predecessor and adds a back-stack entry. For three saved
        // entries that is replace 0, hide 0 and add 1, hide 1 and add 2, leaving only entry 2
        // visible.
        if(fromSavedState)
        {
            NudgeFragment previousFragment = null;
            for (int i = 0; i < fragmentsStack.size(); i++)
            {
                FragmentTransaction ft = fm.beginTransaction();
                NudgeFragment f = fragmentsStack.get(i);
                String tag = TAG_INNER_FRAGMENT + i;
                if(i == 0)
                {
                    ft.replace(R.id.nav_content_frame, f, tag);
                }
                else
                {
                    ft.hide(previousFragment);
                    ft.add(R.id.nav_content_frame, f, tag);
                    ft.attach(f);
                    
                    ft.addToBackStack(f.getTag());
                }
                previousFragment = f;
                ft.commit();
            }
            // The action bar is set up again because its title, icon and up button all depend on
            // the rebuilt stack.
            getNudgeActivity().configureActionBar();
            fromSavedState = false;
        }
        else
        {
            FragmentTransaction ft = fm.beginTransaction();
            
            NudgeFragment topFragment = getTopFragment();
            // A single entry replaces the container content; with more, the top is attached or
            // shown while the lower entries stay hidden. With an empty stack neither branch runs
            // and an empty transaction is committed.
            if(fragmentsStack.size() == 1)
            {
                ft.replace(R.id.nav_content_frame, topFragment, topFragment.getTag());
            }
            else if(topFragment != null)
            {
                if(topFragment.isDetached())
                {
                    ft.attach(topFragment);
                }
                else
                {
                    ft.show(topFragment);
                }
            }
            
            ft.commit();
        }
        
        return v;
    }
    
    //
    // Fragment stack methods
    //
    
    public void setInitialFragment(NudgeFragment fragment)
    {
        // Only an empty stack accepts an initial fragment; a second call throws.
        if(fragmentsStack.size() == 0)
        {
            fragmentsStack.add(fragment);
        }
        else
        {
            throw new IllegalStateException("An initial fragment has already been defined");
        }
    }
    
    public int getStackSize()
    {
        return fragmentsStack.size();
    }
    
    public NudgeFragment getTopFragment()
    {
        NudgeFragment result;
        if(!fragmentsStack.isEmpty())
        {
            result = fragmentsStack.get(fragmentsStack.size() - 1);
        }
        else
        {
            Logger.error(getClass(), "The stack in NavigationFragment is empty!");
            result = null;
        }
        
        return result;
    }
    
    public NudgeFragment getInitialFragment()
    {
        return fragmentsStack.get(0);
    }
    
    public boolean isDisplayingInitialFragment()
    {
        // True for an empty stack as well as for a single entry.
        return fragmentsStack.size() <= 1;
    }
    
    public void pushFragment(NudgeFragment fragment)
    {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        //FIXME: would be better to use a config parameter
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left);
        
        // Hiding instead of removing keeps the previous top in the manager so popFragment can show
        // it again.
        ft.hide(getTopFragment());
        ft.add(R.id.nav_content_frame, fragment, fragment.getTag());
        ft.attach(fragment);

        // One back-stack entry per push lets popFragment's popBackStack undo exactly this hide and
        // add.
        ft.addToBackStack(fragment.getTag());
        ft.commit();
        
        // The list is updated at once, while the committed transaction runs later, so
        // getTopFragment returns the new fragment immediately.
        fragmentsStack.add(fragment);
    }
    
    public boolean popFragment()
    {
        boolean result;
        if(fragmentsStack.size() > 1)
        {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            
            // For a stack [A, B, C], B is attached or shown here and C is removed from the list
            // below.
            NudgeFragment enteringFragment = fragmentsStack.get(fragmentsStack.size() - 2);
            if(enteringFragment.isDetached())
            {
                ft.attach(enteringFragment);
            }
            else
            {
                ft.show(enteringFragment);
            }
            ft.commit();
            
            // Pop it from the back stack too
            fm.popBackStack();
            // The list is shortened only when a pop really happens; with one entry nothing changes
            // and false is returned.
            fragmentsStack.remove(fragmentsStack.size() - 1);
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }
    
    public boolean popToInitialFragment()
    {
        boolean result = false;
        while(fragmentsStack.size() > 1)
        {
            // Pops one entry at a time until one remains; the result is true only if at least one
            // pop happened.
            result |= popFragment();
        }
        return result;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        NudgeFragment top = getTopFragment();
        // Visibility true is passed on only once the top fragment has a fragment manager; false is
        // always passed on.
        if(top.getFragmentManager() != null || !isVisibleToUser)
        {
            top.setUserVisibleHint(isVisibleToUser);
        }
    }
    
    @Override
    public void setMenuVisibility(boolean isVisibleToUser)
    {
        super.setMenuVisibility(isVisibleToUser);
        getTopFragment().setMenuVisibility(isVisibleToUser);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the list drops this fragment's references to the stacked fragments.
        fragmentsStack.clear();
    }
    
    //
    // TODO:
    //removeFragmentAtIndex
    //removeFragmentsFromIndexToIndex
    //popToIndex
    //popToTag
}
