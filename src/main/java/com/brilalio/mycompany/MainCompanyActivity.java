/*
 * Host activity for the main screen. On creation it lets the action bar title use two lines and
 * may load an interstitial ad, which is shown as soon as it arrives. It reports start and stop
 * events. When nothing is supplied by the superclass, it builds a NavigationFragment whose first
 * page is the company's configured main fragment class. Company update callbacks refresh that
 * fragment and report the result in a toast.
 */
package com.brilalio.mycompany;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brilalio.NavigationFragment;
import com.brilalio.NudgeFragment;

import org.weltalor.util.Logger;

/**
 * Activity for main screen of app: this is meant to delegate responsabilities to
 * MainCompanyFragment for the appearance of that screen
 */
public class MainCompanyActivity extends AbstractCompanyActivity
{
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		// An id of 0 means the platform has no such title view, so the ActionBarSherlock title id
		// is used instead.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	    if(titleId == 0)
	    	titleId = R.id.abs__action_bar_title;
	    
	    final TextView title = (TextView) findViewById(titleId);
	    if( title != null )
	    {
	        title.setSingleLine(false);
	        title.setMaxLines(2);
	    }
	    
	    String interstitialAdMobUnitId = getString(R.string.interstitial_admob_unit_id);
	    // An empty ad unit string turns ads off. Otherwise the ad is shown from onAdLoaded the
	    // moment it finishes loading.
	    if(interstitialAdMobUnitId.length() > 0)
	    {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(interstitialAdMobUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}
			});
	    }
	}

	@Override
	public void onStart()
	{
		super.onStart();
		trackEvent(TrackerHelper.Event.AppStarted);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		trackEvent(TrackerHelper.Event.AppClosed);
	}

	/**
	 * Events are dropped when the application provides no tracker helper.
	 */
	protected void trackEvent(TrackerHelper.Event event) {
	    TrackerHelper th = getCompanyApplication().getTrackerHelper();
	    if(th != null)
	    	th.sendEvent(event);
	}

	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_full_fragment;
	}

	@Override
	protected NudgeFragment loadInternalFragments(Bundle savedState, Bundle extras)
	{
		NudgeFragment f = super.loadInternalFragments(savedState, extras);
		// A new navigation is built only when the superclass supplies no fragment. If the main
		// class cannot be instantiated, the error is logged and the navigation is returned without
		// an initial fragment.
		if(f == null)
		{
			NavigationFragment nav = new NavigationFragment();

			Class<? extends MainCompanyFragment> mainFragmentClass = getCompany().getMainFragmentClass();
			try
			{
				MainCompanyFragment main = mainFragmentClass.newInstance();
				nav.setInitialFragment(main);
			} 
			catch (InstantiationException e) {
				Logger.except(getClass(), e);
			} 
			catch (IllegalAccessException e) {
				Logger.except(getClass(), e);
			}
			f = nav;
		}

		return f;
	}

	@Override
	public void onCompanyUpdateBegins() {}

	@Override
	public void onCompanyUpdateFinished()
	{
		// The interface is refreshed only when the main fragment is on top of the stack, but the
		// toast appears whenever a navigation fragment exists.
		NavigationFragment navFragment = (NavigationFragment) getCurrentFragment();
		if(navFragment != null)
		{
			NudgeFragment f = navFragment.getTopFragment();
			if(f instanceof MainCompanyFragment)
			{
				MainCompanyFragment mainFragment = (MainCompanyFragment) f;
				mainFragment.updateInterface();
			}

			Toast.makeText(this, R.string.update_finished, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCompanyUpdateFailed() {
		Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
	}
}
