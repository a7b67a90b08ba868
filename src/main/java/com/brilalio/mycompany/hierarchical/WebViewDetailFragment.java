/*
 * Shows an element's content in a WebView. Article elements render their styled HTML, and Facebook
 * elements load their URL or show the error layout. loadViews sets up the WebView once, and
 * configureViews picks the content by element type.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalio.mycompany.R;
import com.brilalio.mycompany.util.HtmlUtil;

import org.weltalor.util.Logger;

public class WebViewDetailFragment extends HierarchicalElementFragment {

  protected ViewGroup errorLayout;
  protected WebView wv;

  @Override
  public int getLayoutResource() {
    return R.layout.fragment_webview;
  }

  @Override
  protected void loadViews(View rootView, Bundle arguments) {
    super.loadViews(rootView, arguments);
    wv = (WebView)rootView.findViewById(R.id.webView);
  	errorLayout = (ViewGroup)rootView.findViewById(R.id.errorLayout);

  	WebSettings settings = wv.getSettings();
  	// An exception from either setting is only logged, and setup continues with the clients and
  	// layout options below.
  	try {
  	  settings.setJavaScriptEnabled(true);
  	  settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
  	} catch (Exception e) {
  	  Logger.error(getClass(), "Exception while configuring WebView, don't get scared!");
  	}
    // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to a
    // browser app.
    wv.setWebViewClient(new WebViewClient());
    wv.setWebChromeClient(new WebChromeClient());
    wv.setPadding(0,0,0,0);
    // Overview mode zooms out so the page width fits the view.
    wv.getSettings().setLoadWithOverviewMode(true);
  }

  @Override
  protected void configureViews() {
    HierarchicalElement element = this.getElement();
    // Elements of any other type leave the WebView and error layout as the layout inflated them.
    if (element instanceof GalleryArticleElement) {
      String css = getManager().getCompany().getCommonCSS();
      String content = ((GalleryArticleElement)element).getArticle();
      String html = HtmlUtil.getStyledHTML(css, content);
    	errorLayout.setVisibility(View.GONE);
      // The HTML is passed inline as UTF-8; relative links resolve against the given base URL, and
      // the last argument is the history URL.
      wv.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
    } else if (element instanceof FacebookElement) {
      FacebookElement iframeElement = (FacebookElement)element;
      String url = iframeElement.getURLString();
      // A null or empty URL shows the error layout and loads nothing.
      if (url == null || url.isEmpty()) {
      	errorLayout.setVisibility(View.VISIBLE);
	} else {
	  	errorLayout.setVisibility(View.GONE);
		wv.loadUrl(url);
	  }
    }
  }

}
