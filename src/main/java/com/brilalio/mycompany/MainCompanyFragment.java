/*
 * Main screen content: a gallery, a grid of cells each backed by a feed manager, and a menu with
 * imprint, update, contact and map items. updateInterface rebuilds the grid adapter and the
 * gallery from company data and hands both a shared PeriodicAnimator, which runs only while the
 * fragment is visible. doLogin checks the stored credentials with the server before requesting an
 * update and falls back to LoginActivity on failure.
 */
package com.brilalio.mycompany;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brilalio.NudgeActivity;
import com.brilalio.NudgeFragment;
import com.brilalio.animation.PeriodicAnimator;
import com.brilalio.content.AbstractUpdatableManager;
import com.brilalio.mycompany.contact.ContactDescriptor;
import com.brilalio.mycompany.contact.ContactFragment;
import com.brilalio.mycompany.gallery.GalleryImageView;
import com.brilalio.mycompany.imprint.ImprintFragment;
import com.brilalio.mycompany.model.CellDescriptor;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;
import com.brilalio.mycompany.view.cell.CellAdapter;

import java.util.HashMap;

import org.weltalor.download.Download;
import org.weltalor.util.FrequentIntents;
import org.weltalor.view.ViewUtils;

/**
 * Fragment for main screen of app: this is meant to show preconfigured slides
 * (gallery), tiles (cells) and menu items (configured on this file)
 * 
 * Navigation is done on MainCompanyActivity through a NavigationFragment
 */
public class MainCompanyFragment extends AbstractCompanyFragment
{
    protected ViewGroup rootLayout;
    protected GalleryImageView galleryView;
    protected GridView grid;
    protected ScrollView contentScroll;

    /**
     * One animator is shared by the cell adapter and the gallery. Its tasks are cleared and
     * refilled on every updateInterface.
     */
    protected final PeriodicAnimator periodicAnimator = new PeriodicAnimator(100);
    protected CellAdapter cellAdapter;
    
    /**
     * Set before a request starts and cleared in the callback whatever the result, so a second
     * doLogin is ignored while one is pending.
     */
    protected boolean updating = false;
	Download.Listener listener; 

    
    protected void doLogin()    
    {        	        
        if(!updating)
        {
        	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getNudgeActivity());
	        final String usr = p.getString("angu","");
	        final String pw = p.getString("angp","");
	        
	        HashMap<String, String> data = new HashMap<String, String>();
	        data.put("u",usr);
	        data.put("p",pw);
	        
	        updating = true;
	        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data); 
	        asyncHttpPost.setListener(new AsyncHttpPost.Listener() {
	            @Override
	            public void onResult(String result) {
	            	updating = false;
	                // A result of "1" forces a company update and tracks it. Any other result
	                // replaces the current activity with LoginActivity.
	                if(result.equals("1")) {//successful login
	                	((ICompanyActivity)getActivity()).beginCompanyUpdate(true);
	                	trackEvent(TrackerHelper.Event.RequestUpdate);
	                } else {
	                	Intent i = new Intent(getNudgeActivity(), LoginActivity.class);
	                	// Key and value are both EXTRA_MESSAGE, which is exactly what
	                	// LoginActivity.onCreate checks before setting noLoad.
	                	i.putExtra(LoginActivity.EXTRA_MESSAGE, LoginActivity.EXTRA_MESSAGE);
	                	getNudgeActivity().replaceActivityWithAnimation(i, R.anim.none, R.anim.fade_out);
	                }
	            }
	        });
	        asyncHttpPost.execute("https://app-service.example/angAuth/authMe.php");
        }
    }
    
    @Override
    protected void loadViews(View rootView, Bundle savedState)
    {
        super.loadViews(rootView, savedState);
        rootLayout = (ViewGroup) rootView.findViewById(R.id.root_view);
        contentScroll = (ScrollView) rootView.findViewById(R.id.contentScroll);
        galleryView = (GalleryImageView) rootView.findViewById(R.id.galleryImage);
		grid = (GridView) rootView.findViewById(R.id.grid);
		periodicAnimator.setSingleActionPerInterval(true);
    	setHasOptionsMenu(true);
    }
    
    @Override
    protected void linkViewsAndControllers(View rootView, Bundle savedState)
    {
        super.linkViewsAndControllers(rootView, savedState);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// One manager id opens an external web page. A manager with no data tries its
				// local data and, if that fails, forces a network update without navigating, so a
				// later click opens it. Otherwise its main fragment is pushed onto the navigation.
				FeedManager<?> manager = ((CellDescriptor) parent.getItemAtPosition(position)).getManager();
				if(manager.getUniqueId().equals("mca_encw807t6i")){
					String url = "http://www.school-portal.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					MainCompanyFragment.this.startActivity(i);
				} else if(manager.getDataStatus() == AbstractUpdatableManager.DataStatus.Empty) {
					if(! manager.loadLocalData()) {
						manager.update(true);
					}
				} 
				else 
				{
					NudgeFragment fragment = manager.getMainActivityFragment();
					getNavigationFragment().pushFragment(fragment);
				}
			}
		});
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.company_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean ret = false;
    	int itemId = item.getItemId();
    	
		// Handled items return true and the rest go to the superclass. The update item forces an
		// update directly, without the server check in doLogin.
		if(itemId == R.id.menu_imprint)
		{
			ImprintFragment imprintFragment = ImprintFragment.NewInstance();
			getNavigationFragment().pushFragment(imprintFragment);
			ret = true;
		}
		else if(itemId == R.id.menu_update)
		{
			((ICompanyActivity)getActivity()).beginCompanyUpdate(true);
			trackEvent(TrackerHelper.Event.RequestUpdate);
			ret = true;
		}
		else if(itemId == R.id.menu_contact)
		{
			ContactFragment contact = new ContactFragment();
			contact.show(getChildFragmentManager(), "Contacto con tacto");
			trackEvent(TrackerHelper.Event.ShowContactData);
			ret = true;
		}
		else if(itemId == R.id.menu_location)
		{
			// The map opens at the company contact's coordinates with an empty label.
			ContactDescriptor contact = getCompany().getContactDescriptor();
			FrequentIntents.ShowMapCoordinates(
					getActivity(),
					contact.getLatitude(), 
					contact.getLongitude(), 
					"");
			trackEvent(TrackerHelper.Event.ShowMap);
			ret = true;
		}
    	
		if(!ret)
			ret = super.onOptionsItemSelected(item);
		
		return ret;
	}
    
    protected void trackEvent(TrackerHelper.Event event)
    {
	    // A missing tracker helper makes this a no-op.
	    TrackerHelper th = ((ICompanyApplication)getApplication()).getTrackerHelper();
	    if(th != null)
	    	th.sendEvent(event);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // The animator is paused while hidden. When the fragment is back on top it resumes and the
        // interface is rebuilt, so changes made elsewhere show up.
        periodicAnimator.setRunning(!hidden);
        
        //if fragment is back on top, update interface
        if(!hidden)
        {
        	this.updateInterface();
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // The first fill happens here, once the views exist.
        updateInterface();
        periodicAnimator.setRunning(true);
    }
    
    protected void updateActionBar()
    {
    	Company company = getCompany();
    	// The root background and action bar colours come from the company, and the options menu
    	// is invalidated so it is rebuilt.
    	ViewUtils.SetBackgroundDrawable(rootLayout, company.getBackgroundColor().getDrawable());
        getNudgeActivity().getSupportActionBar().setBackgroundDrawable(company.getHeaderColor().getDrawable());
        
        getNudgeActivity().supportInvalidateOptionsMenu();
    	
    }

    public void updateInterface()
    {
        NudgeActivity activity = getNudgeActivity();
        Company company = getCompany();

        // With no company data nothing is rebuilt, and the views keep their previous state.
        if(company.getDataStatus() != AbstractUpdatableManager.DataStatus.Empty)
        {
            updateActionBar();
        	
			// Tasks from the previous build are dropped before the new adapter and gallery are
			// given the animator.
			periodicAnimator.clear();

			// CELL GRID
			cellAdapter = new CellAdapter(activity, company.allElements(), periodicAnimator);
			grid.setAdapter(cellAdapter);
			
			//GALLERY
			galleryView.configure(company.getGalleryDescriptor().getElements());
			periodicAnimator.addTask(galleryView);
			
			// Restarted only when visible; a hidden fragment stays paused until onHiddenChanged.
			if(isVisible())
				periodicAnimator.setRunning(true);
			
			// Each rebuild returns the content to the top.
			contentScroll.scrollTo(0, 0);
        }
    }

	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_main;
	}
}
