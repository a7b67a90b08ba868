/*
 * Renders a feed element's HTML summary in a WebView row, wrapped by HtmlUtil with the CSS the
 * view holds.
 */
package com.brilalio.mycompany.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.util.HtmlUtil;

/**
 * Web row for elements no native row can show: the element's HTML summary styled with the CSS set
 * before configure.
 */
public class FeedElementListItemView<ElementClass extends FeedElement> extends WebView implements IContentViewItem<ElementClass> {

	private String css = "";

	public FeedElementListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes effect only at the next configure, which builds the page; a page already loaded keeps
	 * its old style.
	 */
	public void setCss(String css) {
		this.css = css;
	}

	public void configure(int position, ElementClass data) {
		String html = HtmlUtil.getStyledHTML(css, data.getHtmlSummary());
		loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
	}

	/**
	 * Returning false leaves every touch unconsumed, so the row neither scrolls nor follows links
	 * itself.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// taps go to the list, which opens the element
		return false;
	}
}
