/*
 * Parses one RSS item from its unnamespaced children, reading the Dublin Core date as raw text. An
 * image enclosure is registered as extra data, and its file path becomes the element's image.
 */
package com.brilalio.mycompany.rss;

import com.brilalio.content.ExtraData;

import java.util.Date;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class RSSElement extends AbstractRSSElement
{
	private static final long serialVersionUID = -386180938046844231L;

	public RSSElement(RSSManager parent, org.jdom2.Element xmlElement)
	{
		super(parent, xmlElement);
	}
	
	protected void parse(org.jdom2.Element xmlElement)
	{
		title = xmlElement.getChildTextTrim("title");
		link = xmlElement.getChildTextTrim("link");
		description = xmlElement.getChildTextTrim("description");
		String dateString = xmlElement.getChildTextTrim("pubDate");
		// A missing or unparseable pubDate becomes the current time, so pubDateStr can always be
		// formatted.
		pubDate = dateFromString(dateString, new Date());
		pubDateStr = OutTimeFormat.format(pubDate);
		
		guid = xmlElement.getChildTextTrim("guid");
		
		// Kept as the raw text of the Dublin Core date element; it is not parsed into a Date.
		dcDate = xmlElement.getChildTextTrim("date", Namespace.getNamespace("http://purl.org/dc/elements/1.1/"));
		
		org.jdom2.Element enclosure = xmlElement.getChild("enclosure");
		if(enclosure != null) {
			String type = enclosure.getAttributeValue("type");
			/* Images check */
			if(type != null && type.contains("image")) {
				String url = enclosure.getAttributeValue("url");
				ExtraData data = appendExtraData(url, ExtraData.SecureFilenameFromURL(url));
				// When appendExtraData returns null, imageName stays null and getHtmlSummary uses
				// the no-image template.
				if(data != null) {
					imageName = data.filepath;
					getBitmapManager().addPath(getExtraDataLocation(), imageName); // add the image path to the manager
				}
			}
		}
	}
}
