/*
 * Builds, but does not show, a confirmation dialog that displays the URL; the caller must call
 * show.
 */
package com.brilalio.mycompany.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brilalio.mycompany.R;

import org.weltalor.util.FrequentIntents;

/**
 * Asks before a link leaves the app; yes opens it in the browser.
 */
public class OpenLinkDialogBuilder {

	public static AlertDialog CreateForURL(final Context context, final String url) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.openlinkdialog_title)
				.setMessage(url)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the yes button opens the URL; no has no listener and just closes
						// the dialog.
						FrequentIntents.OpenURL(context, url);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
