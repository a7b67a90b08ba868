/*
 * Sends screen views and events to a Google Analytics tracker, and does nothing when no tracking
 * ID is set in resources. The constructor creates the tracker once. beginElementView and sendEvent
 * both check the tracker before sending, and both are synchronized on the helper, so calls from
 * several threads go out one at a time. Event and category names are the enum constant names
 * turned into lower underscore form.
 */
package com.brilalio.mycompany;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.CaseFormat;
import com.brilalio.mycompany.model.FeedElement;

import org.weltalor.util.Logger;

public class TrackerHelper
{
	protected Tracker tracker;
	
	public TrackerHelper(Context context)
	{
		String tracking_id = context.getString(R.string.google_analytics_app_tracking_id);
		// If the string resource is empty, tracker stays null, so isConfigured returns false and
		// both send methods do nothing.
		if(tracking_id != null && tracking_id.length() > 0)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			this.tracker = analytics.newTracker(tracking_id);
		}
	}

	public boolean isConfigured()
	{
		return this.tracker != null;
	}
	
	public synchronized void beginElementView(FeedElement element)
	{
		if(element == null)
		{
			Logger.error(getClass(), "No element to send");
			return;
		}
		if(this.tracker != null)
		{
			String key = element.getKeyIdentifier();
			String title = element.getTitle();
			
			// The screen name is the key alone when it equals the title; for example key "home"
			// with title "Start" gives "home[Start]".
			String screenName = key.equals(title) ? key : key + "[" + title + "]";
			this.tracker.setScreenName(screenName);
			this.tracker.send(new HitBuilders.AppViewBuilder().build());
			Logger.error(getClass(), "Element tracked: " + screenName);
		}
	}
	
	public synchronized void sendEvent(Event event)
	{
		if(this.tracker != null)
		{
			// For example ShowContactData becomes "show_contact_data", and its category ClickEvent
			// becomes "click_event".
			String eventKey = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, event.toString());
			String categoryKey = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, event.getCategory().toString());
			
			this.tracker.send(new HitBuilders.EventBuilder(categoryKey, eventKey).build());
			Logger.error(getClass(), "Event tracked: " + categoryKey + " -> " + eventKey);
		}
	}
	
	private enum EventCategory
	{
		AppEvent,
		ClickEvent
	};
	public enum Event
	{
		AppStarted,
		AppClosed,
		ShowMap,
		ShowContactData,
		RequestUpdate;
		
		public EventCategory getCategory()
		{
			// Every current constant has a case, so null is never returned today; a new constant
			// without a case would get null here, and sendEvent calls toString on the result.
			EventCategory category = null;
			switch(this)
			{
			case AppStarted:
			case AppClosed:
				category = EventCategory.AppEvent;
				break;
				
			case ShowMap:
			case ShowContactData:
			case RequestUpdate:
				category = EventCategory.ClickEvent;
				break;
			}
			return category;
		}
	};
}
