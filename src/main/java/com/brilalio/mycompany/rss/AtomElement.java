/*
 * Parses one Atom entry, reading every child in the entry's own namespace. It fills the title, a
 * plain-text description taken from content or summary, the id as guid, one link, and a
 * publication date taken from updated and then from published.
 */
package com.brilalio.mycompany.rss;

import java.util.Date;
import java.util.List;

import com.google.common.base.Strings;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jsoup.Jsoup;

public class AtomElement extends AbstractRSSElement
{
	private static final long serialVersionUID = -8514480687301993448L;

	public AtomElement(RSSManager parent, org.jdom2.Element xmlElement)
	{
		super(parent, xmlElement);
	}
	
	protected void parse(org.jdom2.Element xmlElement)
	{
		Namespace ns = xmlElement.getNamespace();
		
		title = xmlElement.getChildTextTrim("title", ns);
		description = xmlElement.getChildText("content", ns);
		// An entry without content gives its summary, or an empty text.
		if(description == null) description = xmlElement.getChildText("summary", ns);
		// Jsoup reduces HTML content to its visible text, so the cell shows no markup; a missing
		// description becomes "".
		description = Jsoup.parse(Strings.nullToEmpty(description)).text();
		guid = xmlElement.getChildText("id", ns);
		
		List<org.jdom2.Element> linkList = xmlElement.getChildren("link", ns);
		for(org.jdom2.Element l : linkList)
		{
			// Takes the first link that has exactly one attribute (such as a bare href) or a rel
			// of alternate or self; if none matches, link stays null.
			if(l.getAttributes().size() == 1 || "alternate".equals(l.getAttributeValue("rel"))
					|| "self".equals(l.getAttributeValue("rel"))) {
				link = l.getAttributeValue("href");
				break;
			}
		}
		
		// A null default lets a missing or unparseable updated be detected; published then falls
		// back to the current time, so pubDate is never null.
		pubDate = dateFromString(xmlElement.getChildTextTrim("updated", ns), null);
		if(pubDate == null) {
			// fall back on published if updated not found
			pubDate = dateFromString(xmlElement.getChildTextTrim("published", ns), new Date());
		}
		
		pubDateStr = OutTimeFormat.format(pubDate);
	}
}
