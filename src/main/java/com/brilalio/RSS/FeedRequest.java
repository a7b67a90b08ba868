/*
 * Adds nothing to an in-memory download request; Feed resolves relative item links against its
 * getRemoteURL.
 */
package com.brilalio.RSS;

import java.net.URL;

import org.weltalor.download.MemoryDownload;

/**
 * The download of one RSS document, kept in memory; FeedManager parses its items into Feeds.
 */
public class FeedRequest extends MemoryDownload.Request {

	public FeedRequest(URL url) {
		super(url);
	}
}
