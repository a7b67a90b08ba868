/*
 * Shows the company's imprint as styled HTML in a WebView and supplies the imprint title for the
 * action bar. loadViews keeps the WebView from the shared web-view layout, and
 * linkViewsAndControllers later fills it with the imprint description wrapped in the company's
 * common CSS.
 */
package com.brilalio.mycompany.imprint;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brilalio.mycompany.AbstractCompanyFragment;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.util.HtmlUtil;

public class ImprintFragment extends AbstractCompanyFragment {
	
	protected WebView webView;
	
	public static ImprintFragment NewInstance() {
		ImprintFragment fragment = new ImprintFragment();
		return fragment;
	}
	/*
	 * (non-Javadoc)
	 * @see com.brilalio.mycompany.AbstractCompanyFragment#loadViews(android.view.View, android.os.Bundle)
	 */
	@Override
	protected void loadViews(View rootView, Bundle savedInstanceState) {
		super.loadViews(rootView, savedInstanceState);
		// Stored in a field because linkViewsAndControllers loads content into it, so that method
		// needs this lookup to have run first.
		webView = (WebView) rootView.findViewById(R.id.web_view);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brilalio.mycompany.AbstractCompanyFragment#getLayoutResource()
	 */
	@Override
	public int getLayoutResource() {
		return R.layout.activity_web_view;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilalio.mycompany.AbstractCompanyFragment#linkViewsAndControllers(android.view.View, android.os.Bundle)
	 */
	@Override
	protected void linkViewsAndControllers(View rootView, Bundle savedInstanceState) {
		super.linkViewsAndControllers(rootView, savedInstanceState);
		ImprintDescriptor descriptor = getCompany().getImprintDescriptor();
		String commonCss = getCompany().getCommonCSS();
		String html = descriptor.getDescription();
		// getCommonCSS gives an empty string rather than null when no stylesheet is available, so
		// the description still renders unstyled.
		String displayHtml = HtmlUtil.getStyledHTML(commonCss, html);
		webView.loadDataWithBaseURL("fake://not/needed" , displayHtml, "text/html", "utf-8", "");
	}

	@Override
	public String getActionBarTitle() {
		String title = null;
		// When the fragment is not attached to an activity, the method returns null without
		// reading the company.
		if(getActivity() != null) {
			ImprintDescriptor descriptor = getCompany().getImprintDescriptor();
			title = descriptor.getTitle();
		}
	    return title;
	}
}
