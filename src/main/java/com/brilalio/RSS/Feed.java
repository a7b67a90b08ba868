/*
 * Builds a content element from one parsed RSS item, reading only its title, link, guid and
 * pubDate children; the resolved link serves only as a key candidate and is not kept. The nested
 * Comparator sorts such elements by their parsed date.
 */
package com.brilalio.RSS;

import com.brilalio.content.ExtraData;
import com.brilalio.content.IContentElement;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One <item> of an RSS feed: its title, its key (guid, or else link, or else title) and its
 * publication date.
 */
public class Feed implements IContentElement {
	private static final long serialVersionUID = -3148652364410829045L;

	/**
	 * RFC 822 dates, as RSS 2.0 writes pubDate: "Tue, 10 Jun 2003 04:00:00 GMT".
	 */
	private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	protected final String title;
	/**
	 * Null only when the item has no guid, link or title child.
	 */
	protected final String key;
	protected final Date date;

	/**
	 * A relative link is resolved against the request's URL. An item without a readable pubDate
	 * gets the date 0 (1970), so it sorts first and counts as past.
	 */
	public Feed(Element item, FeedRequest request) {
		title = ChildText(item, "title");
		String link = ChildText(item, "link");
		if(link != null) {
			try {
				link = new URL(request.getRemoteURL(), link).toString();
			} catch (MalformedURLException e) {
				// kept as written
			}
		}
		String guid = ChildText(item, "guid");
		key = (guid != null) ? guid : (link != null) ? link : title;
		date = ParseDate(ChildText(item, "pubDate"));
	}

	private static String ChildText(Element item, String tagName) {
		NodeList nodes = item.getElementsByTagName(tagName);
		// getElementsByTagName searches the whole subtree, so the first match at any depth counts.
		// A missing tag gives null, and an empty one gives an empty string.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	private static Date ParseDate(String text) {
		if(text != null) {
			try {
				// Each call builds a new formatter, so none is shared between threads. Locale.US
				// lets English day and month names parse whatever the device locale is.
				return new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(text);
			} catch (ParseException e) {
				// falls through to the date 0
			}
		}
		return new Date(0);
	}

	public Date getDate() {
		return date;
	}

	@Override
	public Object getKeyIdentifier() {
		return key;
	}

	@Override
	public String getSummary() {
		return title;
	}

	@Override
	public Map<String, ExtraData> getExtraDatas() {
		return null;
	}

	@Override
	public void freeResources(boolean aggressive) {}

	@Override
	public void deleteContentFiles() {}

	/**
	 * Orders feeds by date, oldest first, or newest first when inverse.
	 */
	public static class Comparator implements java.util.Comparator<Feed> {
		private final boolean inverse;

		public Comparator(boolean inverse) {
			this.inverse = inverse;
		}

		@Override
		public int compare(Feed lhs, Feed rhs) {
			// Date.compareTo returns -1, 0 or 1, so negating it cannot overflow.
			int result = lhs.getDate().compareTo(rhs.getDate());
			return inverse ? -result : result;
		}
	}
}
