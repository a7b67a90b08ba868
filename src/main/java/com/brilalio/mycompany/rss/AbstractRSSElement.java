package com.brilalio.mycompany.rss;

import com.brilalio.mycompany.model.FeedElement;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Element;

import android.text.TextUtils;

/**
 * Base for a single feed item. The constructor calls the subclass's parse, which fills the fields;
 * because this happens inside the superclass constructor, subclass field initializers would run
 * afterwards and overwrite what parse set. getHtmlSummary turns the fields into an HTML cell once
 * and caches it.
 */
public abstract class AbstractRSSElement extends FeedElement
{
	private static final long serialVersionUID = -8732083210884738949L;

	/**
	 * Placeholders $image, $date, $title and $description are replaced in getHtmlSummary; the
	 * no-image variant has no img element at all.
	 */
	private static final String baseString = "<div class='cellFeedMopo'> <div class='cellImg'><img src='$image' /></div>"
			+ "<div class='cellHead'><p class='date'>$date</p><h1>$title</h1></div>"
			+ "<div class='cellDetail'><p>$description</p></div></div>";

	private static final String baseStringNoImage = "<div class='cellFeedMopo'> <div class='cellHead'><p class='date'>$date</p><h1>$title</h1></div>"
			+ "<div class='cellDetail'><p>$description</p></div></div>";

	protected String dcDate, description, link, pubDateStr;
	protected String guid;
	protected Date pubDate;
	protected String imageName;
	/**
	 * Built on the first getHtmlSummary call and never invalidated, so later field changes do not
	 * show in it.
	 */
	protected String htmlSummaryCache;

	// list of formats used (sorted from most to less common)
	private static final SimpleDateFormat[] TimeFormats = {
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH), // RFC 822, RFC 1123
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH), // ISO UTC
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH) // ISO
	};
	static {
		// The second pattern matches a literal 'Z' instead of reading a zone, so the zone is fixed
		// to UTC; without this the time would be read in the device's default zone.
		TimeFormats[1].setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Output is day.month.year with two-digit day and month, as shown in the cell's date line.
	 */
	protected static final SimpleDateFormat OutTimeFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

	// saves the last successful time format for further use
	private static SimpleDateFormat LastSuccessfulTimeFormat = null;
	
	// Getters
	
	public String getDcDate() { return dcDate; }
	public String getDescription() { return description; }
	public String getGuid() { return guid; }
	public String getLink() { return link; }	
	public String getPubDateStr() { return pubDateStr; }
	public Date getPubDate() { return pubDate; }
	public String getImageName() {return imageName; }

	
	public AbstractRSSElement(RSSManager parent, Element xmlElement) {
		super(parent);
		parse(xmlElement);
	}
	
	@Override
	public String getHtmlSummary() {
		if (htmlSummaryCache == null) {
			String cellstr;
			if (imageName != null)
				cellstr = baseString;
			else
				cellstr = baseStringNoImage;

			if (imageName != null) {
				String imgstr = getBitmapManager().getAbsolutePathForKey(imageName);
				cellstr = cellstr.replace("$image", TextUtils.htmlEncode(imgstr));
			} else
				cellstr = cellstr.replace("$image", "");

			cellstr = cellstr.replace("$title", TextUtils.htmlEncode(Strings.nullToEmpty(title)));
			// Not null-guarded like title and description; both subclasses always set pubDateStr
			// in parse.
			cellstr = cellstr.replace("$date", TextUtils.htmlEncode(getPubDateStr()));
			cellstr = cellstr.replace("$description", TextUtils.htmlEncode(Strings.nullToEmpty(description)));
			htmlSummaryCache = cellstr;
		}
		return htmlSummaryCache;
	}

	// Handles date parsing and conversion, assuming you've a common structure for your feeds
	protected Date dateFromString(String dateStr, Date defaultDate) {
		Date retval = defaultDate;
		if (dateStr != null) {
			// fix wrong format if found
			int zoneIndicatorIndex = dateStr.indexOf("+");
			int pointsLast = dateStr.lastIndexOf(":");
			if (zoneIndicatorIndex > 0 && pointsLast > zoneIndicatorIndex) {
				String formattedStr = dateStr.substring(0, pointsLast);
				formattedStr += dateStr.substring(pointsLast + 1, dateStr.length());
				dateStr = formattedStr;
			}

			// parse with last successfully used format
			boolean parsed = false;
			if (LastSuccessfulTimeFormat != null) {
				try {
					retval = LastSuccessfulTimeFormat.parse(dateStr);
					parsed = true;
				} catch (final ParseException e) {
					// default to standardized formats
				}
			}

			// default to standardized formats
			if (!parsed) {
				// If the cached format fails, every format is tried in order, including the cached
				// one again; the first success becomes the new cache, and if all fail defaultDate
				// (possibly null) is returned.
				for (int i = 0; i < TimeFormats.length; i++) {
					try {
						retval = TimeFormats[i].parse(dateStr);
						parsed = true;
						LastSuccessfulTimeFormat = TimeFormats[i];
						break;
					} catch (ParseException e) {
						// do nothing, will use next format
					}
				}
			}
		}

		return retval;
	}

	protected abstract void parse(Element itemElement);

}
