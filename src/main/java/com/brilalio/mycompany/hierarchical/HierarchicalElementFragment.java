/*
 * Base for detail screens that show one element of a HierarchicalManager tree. It reads the
 * navigation path that HierarchicalElement.getDisplayFragment stored in the arguments and resolves
 * it through the manager to get the element. On each resume it starts a tracker view for that
 * element. Subclasses can use fixWebView to switch a WebView to software rendering.
 */
package com.brilalio.mycompany.hierarchical;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brilalio.NudgeApplication;
import com.brilalio.mycompany.FeedElementDetailFragment;
import com.brilalio.mycompany.ICompanyApplication;
import com.brilalio.mycompany.TrackerHelper;

/**
 * Shows a single element, located by its navigation path in the manager's tree.
 */
public abstract class HierarchicalElementFragment extends FeedElementDetailFragment<HierarchicalElement, HierarchicalManager> {
	
	/**
	 * Bundle key for the int[] navigation path, shared with HierarchicalElement and
	 * HierarchicalListFragment.
	 */
	public static final String EXTRA_KEY_ELEMENT_PATH 		= "nudge.elementPath";
	
	public static final float IMAGE_SIZE_PROPORTION = 1.875f;
	
	private int[] elementPath = null;
	

	@Override
	public void onResume() {
		super.onResume();
		TrackerHelper th = ((ICompanyApplication)getApplication()).getTrackerHelper();
		if (th != null) {
			th.beginElementView(getElement());
		}
	}
	
	// PROTECTED METHODS
	
	@Override
	protected void configureFromArguments(Bundle bundle) {
		super.configureFromArguments(bundle);
		if (bundle != null) {
			// With no arguments the path stays null, and getElementForPath then returns the root
			// element.
			elementPath = bundle.getIntArray(EXTRA_KEY_ELEMENT_PATH);
		}
	}
	
	@Override
	protected HierarchicalElement initializeElement() {
		// Relies on configureFromArguments having set elementPath before this runs.
		return getManager().getElementForPath(elementPath);
	}

	@Override
	public NudgeApplication getApplication() {
		return (NudgeApplication) super.getApplication();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void fixWebView(WebView wv) {
		// setLayerType exists only from API 11, hence the runtime check alongside the TargetApi
		// annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
