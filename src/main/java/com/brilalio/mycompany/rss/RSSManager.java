package com.brilalio.mycompany.rss;

import com.brilalio.NudgeFragment;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Parses a downloaded feed as RSS or Atom based on the root element name. It sets the feed-level
 * title, link and description, then appends one RSSElement per item or one AtomElement per entry.
 */
public class RSSManager extends FeedManager<AbstractRSSElement>
{
	private static final long serialVersionUID = -3542133814017168334L;

	private String link;
	
	public String getLink() { return link; }

	
	public RSSManager(Company _company, Element xmlElement)
	{
		super(_company, xmlElement);
	}

	@Override
	protected boolean processMainDataRoot(Element root)
	{
		purgeBeforeParsingLocalData();
		
		String rootName = root.getName();
		// The root name is compared case-insensitively; any root other than rss or feed returns
		// false with no elements appended.
		return rootName.equalsIgnoreCase("rss") ?  processRSS(root) :
				rootName.equalsIgnoreCase("feed") ? processAtom(root) : false;
	}
	
	protected boolean processRSS(Element root)
	{
		// Only the first channel is read; items in later channels are ignored.
		Element firstChannel = root.getChild("channel");
		title = firstChannel.getChildText("title");
		link = firstChannel.getChildText("link");
		description = firstChannel.getChildText("description");

		List<Element> elements = firstChannel.getChildren("item");		
		
		for(Element item : elements)
		{
			AbstractRSSElement e = new RSSElement(this, item);
			appendElement(e);
		}
		return true;
	}
	
	protected boolean processAtom(Element root)
	{
		Namespace ns = root.getNamespace();
		title = root.getChildText("title", ns);
		Element feedLink = root.getChild("link", ns);
		// Uses the first link child whatever its rel, unlike AtomElement's choice of link.
		link = feedLink == null ? null : feedLink.getAttributeValue("href");
		description = root.getChildText("subtitle", ns);
		
		// All children are scanned and matched by local name, so entry elements are accepted in
		// any namespace.
		List<Element> children = root.getChildren();
		for(Element c : children)
		{
			if(c.getName().equalsIgnoreCase("entry"))
			{
				AbstractRSSElement e = new AtomElement(this, c);
				appendElement(e);
			}
		}
		return true;
	}
	
	@Override
	public String getTitle()
	{
		// A feed with exactly one item takes that item's title; otherwise the parsed feed title,
		// which may be null, because FeedManager's fallback to the cell descriptor title is
		// bypassed here.
		if(count() == 1)
			return this.elementAt(0).getValidTitle();
		else
			return title;
	}
	
	@Override
	public NudgeFragment getMainActivityFragment() {
		return RSSFeedListFragment.NewInstance(getUniqueId(), getCellDescriptor().getTitle());
	}
}
