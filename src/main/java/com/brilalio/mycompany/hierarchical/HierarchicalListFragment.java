/*
 * Lists the children of one tree element, found through the navigation path in its arguments, with
 * an optional gallery header. A tap on a row resolves the child at that position. If the child has
 * content, it is shown either as a pushed display fragment or by opening its first attachment. A
 * child without content only triggers a toast. Item views are redrawn when the fragment resumes
 * after its first run and whenever it is unhidden.
 */
package com.brilalio.mycompany.hierarchical;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brilalio.NudgeFragment;
import com.brilalio.content.IContentElement;
import com.brilalio.content.ui.ContentAdapter;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.mycompany.FeedListFragment;
import com.brilalio.mycompany.ICompanyApplication;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.TrackerHelper;
import com.brilalio.mycompany.gallery.GalleryElement;
import com.brilalio.mycompany.view.FeedElementAdapter;

import java.util.List;

import org.weltalor.util.Logger;
import org.weltalor.view.ViewUtils;

public class HierarchicalListFragment extends FeedListFragment<HierarchicalElement, HierarchicalManager>	{

	/**
	 * The first onResume follows freshly built views, so the redraw is skipped only then.
	 */
	protected boolean firstRun = true;
	protected int [] elementPath = null;
	
	@Override
	public void onResume() {
		super.onResume();
		if (firstRun) {
			firstRun = false;
		} else {
			// Later resumes, such as returning from a pushed child, redraw the rows.
			forceRefreshListItemViews();
		}
		TrackerHelper th = ((ICompanyApplication)getApplication()).getTrackerHelper();
		if (th != null) {
			th.beginElementView(getElement());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			forceRefreshListItemViews();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases adapter resources together with the views; the adapter is built again by
		// initializeAdapter.
		listAdapter.freeMemory();
	}
	
	/**
	 * Scrolls back to the top and forces the ListView's item views to be redrawn.
	 */
	protected void forceRefreshListItemViews() {
		Logger.info(getClass(), "refreshing item views!");
		// Posting defers the scroll and redraw until the views are laid out. Each row's invalidate
		// is posted separately on that row.
		parentScrollView.post(new Runnable() {
			@Override
			public void run() {
				parentScrollView.scrollTo(0, 0);
				for (int i=0; i<listView.getChildCount(); i++) {
					
					final View v = listView.getChildAt(i);
					if (v != null) {
						v.post(new Runnable() { 
							public void run() {
								v.invalidate();
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	protected void configureFromArguments(Bundle extras) {
		super.configureFromArguments(extras);
		if (extras != null) {
			// Same path key as the detail fragment; a missing bundle leaves the path null and the
			// root element is shown.
			elementPath = extras.getIntArray(HierarchicalElementFragment.EXTRA_KEY_ELEMENT_PATH);
		}
	}
	
	@Override
	protected HierarchicalElement initializeElement() {
		return getManager().getElementForPath(elementPath);
	}
	
	// ELEMENT FRAGMENT METHODS

	@Override
	protected void linkViewsAndControllers(View rootView, Bundle extras) {
		super.linkViewsAndControllers(rootView, extras);
		
		List<GalleryElement> galleryElements = getElement().getGalleryElements();
		// The gallery shows only when the element collected gallery images, which needs
		// needsToParseGallery and at least one image with a URL.
		if (galleryElements.size()>0) {
			galleryImageView.setVisibility(View.VISIBLE);
			galleryImageView.configure(galleryElements);
		} else {
			galleryImageView.setVisibility(View.GONE);
		}
		
		ViewUtils.SetBackgroundDrawable(rootView, 
				getManager().getCompany().getBackgroundColor().getDrawable());
	}
	
	@Override
	protected void showElement(int position) {
		// Positions match the adapter's, which counts and returns this element's children in list
		// order.
		HierarchicalElement child = getElement().getChildAt(position);
		showChildElement(child);
	}
	
	protected void showChildElement(HierarchicalElement child) {
		if (child.hasContent()) {
			// ExternalFile children with no attachments fall through silently: nothing is pushed,
			// opened or shown.
			if (child.getPreferredDisplayMode() == HierarchicalElement.DisplayMode.InternalFragment) {
				NudgeFragment fragment = child.getDisplayFragment();
				getNavigationFragment().pushFragment(fragment);
			} else {
				if (child.getAttachments().size()>0) {
					Attachment att = child.getAttachments().get(0);
					AttachmentViewer av = new AttachmentViewer();
					av.displayAttachmentContents(getActivity(), att);
				}
			}
		} else {
			Toast.makeText(getActivity(), R.string.no_content_to_show, Toast.LENGTH_SHORT).show();
		}
	}
	
	// ADAPTER METHODS
	
	@Override
	protected ContentAdapter<
		HierarchicalElement,
		HierarchicalManager,
		IContentViewItem<HierarchicalElement>
	> initializeAdapter() {
		// The adapter is rooted at this fragment's element, so each list shows one level of the
		// tree.
		return new HierarchicalElementAdapter(getActivity(), getManager(), getElement());
	}
	
	// ADAPTER CLASS
	
	protected class HierarchicalElementAdapter extends FeedElementAdapter<HierarchicalElement, HierarchicalManager> {

		protected HierarchicalElement root;

		public HierarchicalElementAdapter(Context context, HierarchicalManager manager, HierarchicalElement root) {
			super(context, manager);
			this.root = root;
		}
		
		@Override
		public int getCount() {
			// Only direct children are listed; a leaf gives an empty list.
			return root.getChildren().size();
		}

		@Override
		public IContentElement getItem(int position) {
			return root.getChildren().get(position);
		}
		
	}
}
