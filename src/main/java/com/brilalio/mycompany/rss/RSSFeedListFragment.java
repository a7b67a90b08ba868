package com.brilalio.mycompany.rss;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.brilalio.content.ui.ContentAdapter;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.mycompany.FeedListFragment;
import com.brilalio.mycompany.util.OpenLinkDialogBuilder;
import com.brilalio.mycompany.view.FeedElementAdapter;

import org.weltalor.util.Logger;

/**
 * Shows an RSSManager's items in a list and opens a dialog for an item's link when it is selected.
 * NewInstance is the way to create it, passing the manager id and feed title as arguments. On
 * every resume after the first and whenever the fragment is shown again, it scrolls to the top and
 * redraws the visible rows.
 */
public class RSSFeedListFragment extends FeedListFragment<AbstractRSSElement, RSSManager>
{
	protected boolean firstRun = true;
	
	// Must use this to create instances
	public static RSSFeedListFragment NewInstance(String managerId, String feedTitle)
	{
		RSSFeedListFragment fragment = new RSSFeedListFragment();
		Bundle arguments = new Bundle();
		// Arguments are kept by Android across fragment re-creation, so the id and title survive
		// configuration changes.
		arguments.putString("nudge.manager", managerId);
		arguments.putString("nudge.title", feedTitle);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	protected void linkViewsAndControllers(View rootView, Bundle savedInstanceState)
	{
		// The base class must link its views first, since galleryImageView is only usable after
		// that.
		super.linkViewsAndControllers(rootView, savedInstanceState);
		// RSS articles do not have any image so we remove it 
		galleryImageView.setVisibility(View.GONE);
	}
	
	@Override
	protected void showElement(int position)
	{
		AbstractRSSElement element = getManager().elementAt(position);
		// Uses the element's link as is; for Atom entries with no matching link element it is
		// null.
		String url = element.getLink();
		AlertDialog alertDialog = OpenLinkDialogBuilder.CreateForURL(getActivity(), url);
		alertDialog.show();
	}
	
	@Override
	protected ContentAdapter<AbstractRSSElement, RSSManager, IContentViewItem<AbstractRSSElement>> initializeAdapter()
	{
		return new FeedElementAdapter<AbstractRSSElement, RSSManager>(getActivity(), getManager());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Skip the item view refresh on the first resume
		if(firstRun)
		{
			firstRun = false;
		}
		else
		{
			forceRefreshListItemViews();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if(!hidden)
		{
			forceRefreshListItemViews();
		}
	}
	
	protected void forceRefreshListItemViews()
	{
		Logger.info(getClass(), "refreshing item views!");
		// just in case, scroll to top
		parentScrollView.post(new Runnable() {
			@Override
			public void run() {
				parentScrollView.scrollTo(0, 0);
				for(int i=0; i < listView.getChildCount(); i++) {
					final View v = listView.getChildAt(i);
					if(v != null) {
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.postInvalidate();
							}
						}
						, 100);
					}
				}
			}
		});
		
	}
}
