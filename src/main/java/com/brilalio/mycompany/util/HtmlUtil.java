/*
 * Builds a page with a device-width viewport; css and html are inserted unescaped, exactly as
 * given.
 */
package com.brilalio.mycompany.util;

/**
 * Wraps an HTML fragment in a page that carries the given CSS.
 */
public class HtmlUtil {

	public static String getStyledHTML(String css, String html) {
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
				+ "<style type=\"text/css\">" + css + "</style></head>"
				+ "<body>" + html + "</body></html>";
	}
}
