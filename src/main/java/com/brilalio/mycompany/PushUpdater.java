/*
 * Extends the base push registration request with the app id as an extra POST parameter.
 */
package com.brilalio.mycompany;

import android.content.Context;

import com.brilalio.PushServiceUpdater;

import java.net.URL;

import org.weltalor.download.Download;

/**
 * Registers the device on the push server, naming the app it is registered for.
 */
public class PushUpdater extends PushServiceUpdater {

	protected final String appId;

	public PushUpdater(Context context, URL registerUrl, String appId) {
		super(context, registerUrl);
		this.appId = appId;
	}

	@Override
	protected void addRequestParameters(Download.Request req) {
		// The base parameters are added first, then "a" with the app id.
		super.addRequestParameters(req);
		req.addPostParameter("a", appId);
	}
}
