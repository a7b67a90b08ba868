/*
 * Keeps a list of RSS feed items gathered from one or more feed URLs and refreshed through a
 * shared DownloadManager. update() queues one download per request and marks the run as Updating.
 * As each tracked download completes, its XML is parsed and every element-type item becomes a Feed
 * in a temporary buffer. When the last tracked download finishes, the buffer replaces the
 * published list, sorted, and listeners get an update callback; the first failed download instead
 * ends the run with Failed status and a fail callback. Events for downloads not queued in the
 * current run are ignored, because the manager hears every event of the DownloadManager.
 */
package com.brilalio.RSS;

import android.util.Log;

import com.brilalio.content.IContentManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;
import org.weltalor.listener.Listenable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedManager extends Listenable<FeedManager.Listener>
		implements IContentManager<Feed>, DownloadManager.Listener, Serializable {

	/**
	 * OK after construction and after a completed run, Updating while a run's downloads are
	 * pending, Failed after one of them failed; only Updating makes update() refuse.
	 */
	public enum Status { OK, Failed, Updating };
	public interface Listener {
		public void onRSSFeedManagerUpdate(FeedManager manager);
		public void onRSSFeedManagerFail(FeedManager manager);
	}
	
	private static final long serialVersionUID = 2794334212097267282L;
	
	private static final String TAG = FeedManager.class.getSimpleName();
	
	/**
	 * Requests keyed by remote URL, so two requests with the same URL keep only the later one;
	 * completed downloads are matched back to their request through this key.
	 */
	private final HashMap<URL, FeedRequest> urlFeedMap = new HashMap<URL, FeedRequest>();
	
	/**
	 * Items parsed during the current run; they stay out of feeds until every download of the run
	 * has completed.
	 */
	private final ArrayList<Feed> tempFeeds = new ArrayList<Feed>();
	
	/**
	 * Downloads still pending in the current run; an empty set means the run has finished or been
	 * abandoned.
	 */
	private final Set<Download> feedDownloads = new HashSet<Download>();
	private final ArrayList<Feed> feeds = new ArrayList<Feed>();
	
	private Date lastUpdate;
	private Status status;
	private boolean inverseOrder = false;
	private boolean removePastFeeds = false;

	private final DownloadManager downloadManager;
	
	public FeedManager(DownloadManager downloadManager, FeedRequest request) {
		this.downloadManager = downloadManager;
		// Receives events for all downloads of this download manager, including ones queued
		// elsewhere; the handlers below filter on feedDownloads.
		this.downloadManager.addListener(this);
		ArrayList<FeedRequest> requests = new ArrayList<FeedRequest>();
		requests.add(request);
		init(requests);
	}
	
	public FeedManager(DownloadManager downloadManager, Collection<FeedRequest> requests) {
		this.downloadManager = downloadManager;
		this.downloadManager.addListener(this);
		init(requests);
	}
	
	public Date getLastUpdate() {return lastUpdate;}
	public Status getStatus() {return status;}
	public boolean isInverseOrder() {
		return inverseOrder;
	}
	public void setInverseOrder(boolean inverseOrder) {
		this.inverseOrder = inverseOrder;
	}
	public boolean isRemovePastFeeds() {
		return removePastFeeds;
	}
	public void setRemovePastFeeds(boolean removePastFeeds) {
		this.removePastFeeds = removePastFeeds;
	}
	
	protected void init(Collection<FeedRequest> requests) {
		this.status = Status.OK;
		for(FeedRequest req : requests) {
			urlFeedMap.put(req.getRemoteURL(), req);
		}
	}
	
	@Override
	public int count() {
		return feeds.size();
	}

	@Override
	public List<Feed> allElements() {
		// Returns the internal list itself, which combineTemporalFeeds clears and refills at the
		// end of each run.
		return feeds;
	}
	
	@Override
	public Feed elementAt(int position) {
		return feeds.get(position);
	}

	@Override
	public Feed getElement(Object key) {
		// Linear scan comparing each feed's key identifier with equals; null when nothing matches.
		for(Feed f : feeds)
			if( f.getKeyIdentifier().equals(key) )
				return f;
		return null;
	}
	
	/**
	 * Returns false without queueing anything while a run is in progress. Clearing the set first
	 * makes events from an earlier run count as foreign, and the buffer starts empty.
	 */
	public boolean update() {
		if(status != Status.Updating) {
			status = Status.Updating;
			feedDownloads.clear();
			tempFeeds.clear();
			for(FeedRequest req : getFeedRequests()) {
				Download d = downloadManager.queueRequest(req);
				feedDownloads.add(d);
			}
			downloadManager.resume();
			return true;
		} else {
			return false;
		}
	}
	
	public Collection<FeedRequest> getFeedRequests() {
		return urlFeedMap.values();
	}

	@Override
	public void onDownloadManagerCompleted(DownloadManager manager) {}
	
	@Override
	public void onDownloadManagerRate(DownloadManager manager, float speed) {}

	@Override
	public void onDownloadStartedInManager(Download download, DownloadManager manager) {}

	/**
	 * feeds is emptied before the buffer is added, so items from earlier runs do not survive; the
	 * sort order follows inverseOrder through Feed.Comparator.
	 */
	private synchronized void combineTemporalFeeds() {
		feeds.clear();
		feeds.addAll(tempFeeds);
		tempFeeds.clear();
		Collections.sort(feeds, new Feed.Comparator(inverseOrder) );
	}
	
	@Override
	public void onDownloadCompletedInManager(Download download,	DownloadManager manager) {
		if( feedDownloads.contains(download) ) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// downloaded feeds must not pull in external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Log.w(TAG, e.getLocalizedMessage());
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				InputStream is = download.getInputStream();
				Document doc;
				try {
					doc = builder.parse(is);
				} finally {
					is.close();
				}
				
				NodeList items = doc.getDocumentElement().getElementsByTagName("item");
				// Looked up by the download's remote URL, the key used in init; every Feed built
				// from this download gets that request.
				FeedRequest request = urlFeedMap.get(download.getRemoteURL());
				Date now = new Date();
				for(int i=0, c=items.getLength(); i<c; ++i) {
					Node feedNode = items.item(i);
					if( feedNode.getNodeType() == Node.ELEMENT_NODE ) {
						Feed feed = new Feed((Element)feedNode, request);
						// With removePastFeeds set, only items dated after the moment this
						// download is processed are kept; otherwise every item is kept.
						if( !removePastFeeds || feed.getDate().after(now) )
							tempFeeds.add(feed);
					}
				}
				
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} catch (SAXException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
			// Runs whether or not parsing succeeded, so a bad document loses only its own items
			// and does not keep the run pending.
			feedDownloads.remove(download);
			
			// Once every download of the run is done, the combined list is published and then the
			// listeners are told, so they see it. A failure has already ended the run.
			if( feedDownloads.isEmpty() ) {
				status = Status.OK;
				lastUpdate = new Date();
				combineTemporalFeeds();
				for(WeakReference<Listener> lref : getListeners()) {
					Listener l = lref.get();
					if(l != null) {
						l.onRSSFeedManagerUpdate(this);
					}
				}
			}
		}
	}

	@Override
	public void onDownloadFailedInManager(Download download, DownloadManager manager) {
		if( feedDownloads.contains(download) ) {
			// Emptying the pending set makes the run's remaining completions fall outside it, so
			// they are ignored and feeds keeps the previous run's items.
			feedDownloads.clear();
			status = Status.Failed;
			for(WeakReference<Listener> lref : getListeners()) {
				Listener l = lref.get();
				if(l != null) {
					l.onRSSFeedManagerFail(this);
				}
			}
			Log.e(TAG, "RSS Download failed: "+download);
		}
	}

	@Override
	public void onDownloadRateInManager(Download download, float rate,
			DownloadManager manager) {}

	@Override
	public void freeResources(boolean agresive) {}
}
