/*
 * doInBackground encodes the map, writes it and reads the reply off the main thread. onPostExecute
 * then passes whatever it returned to the listener, if one is set.
 */
package com.brilalio.mycompany;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;

/**
 * Posts the given form fields to the URL passed to execute, in the background, and hands the
 * trimmed answer to the listener on the main thread; a failed post answers "".
 */
public class AsyncHttpPost extends AsyncTask<String, Void, String> {

	public interface Listener {
		void onResult(String result);
	}

	private final Map<String, String> data;
	private Listener listener;

	public AsyncHttpPost(Map<String, String> data) {
		this.data = data;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		String result = "";
		try {
			StringBuilder body = new StringBuilder();
			// Fields go in the map's iteration order: {a="1 2", b="x&y"} gives "a=1+2&b=x%26y".
			for(Map.Entry<String, String> field : data.entrySet()) {
				if(body.length() > 0) {
					body.append('&');
				}
				// Keys and values must not be null; URLEncoder would throw NullPointerException,
				// which falls outside the IOException catch.
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			// Only the first URL passed to execute is used.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Allowing output makes HttpURLConnection send the request as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// getInputStream throws IOException for an HTTP error status, so such replies also
			// give an empty result.
			result = IOUtils.InputStreamToString(connection.getInputStream()).trim();
			connection.disconnect();
		} catch (IOException e) {
			Logger.except(getClass(), e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if(listener != null) {
			listener.onResult(result);
		}
	}
}
