/*
 * Push service base that supplies the notification's icons, ticker, title and text, and a tap
 * intent that opens InitialLoadActivity. The sender ID passed to the parent is the static value
 * set in CompanyApplication.onCreate, null before that runs.
 */
package com.brilalio.mycompany;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilalio.AbstractPushService;

public abstract class BaseGCMIntentService extends AbstractPushService {

	protected BaseGCMIntentService() {
		super(CompanyApplication.GetPushSenderId());
	}

	public int getNotificationIconResource() {
		return R.drawable.notification_icon;
	}

	public Bitmap getNotificationBigIcon() {
		return BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
	}

	public String getNotificationTicker(){
		return getString(R.string.notification_ticker_fixed);
	}

	public String getNotificationTitle() {
		return getString(R.string.notification_title);
	}

	/**
	 * Implement your own way of parsing messages here
	 */
	public String parseContentText(String message) {
		return message;
	}

	@Override
	public PendingIntent getNotificationIntent() {
		Intent rootIntent = new Intent(getApplication(), InitialLoadActivity.class);
		// Request code 0 and no flags, so an equal intent from this service gets the same
		// PendingIntent back each time.
		PendingIntent pIntent = PendingIntent.getActivity(getApplication(), 0, rootIntent, 0);
		return pIntent;
	}

}
