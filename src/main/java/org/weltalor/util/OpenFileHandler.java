/*
 * Resolves a location and path through IOUtils, checks that the file exists, and builds a VIEW
 * intent for its file URI and the handler's MIME type. The package manager is asked first. When
 * apps match, a chooser opens; when none match, a dialog offers a store search for the MIME type
 * through FrequentIntents.OpenURL.
 */
package org.weltalor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.weltalor.R;

/**
 * Opens a stored file in an app that shows its MIME type, chosen by the user. If there is no such
 * app, a dialog offers to search the store for one.
 */
public class OpenFileHandler {

    protected final Activity activity;
    protected final String mimeType;
    protected final String chooserTitle;

    public OpenFileHandler(Activity activity, String mimeType, String chooserTitle) {
        this.activity = activity;
        this.mimeType = mimeType;
        this.chooserTitle = chooserTitle;
    }

    /**
     * @throws FileNotFoundException when the file is not there
     */
    public void openFile(int location, String path) throws IOException {
        // Location 16 makes GetFile throw IllegalArgumentException before the existence check.
        File file = IOUtils.GetFile(location, path, activity);
        if(!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // Asking first lets the no-app case show the dialog instead of a chooser with nothing in
        // it.
        if(activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            showNoAppDialog();
        } else {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        }
    }

    protected void showNoAppDialog() {
        new AlertDialog.Builder(activity)
            .setMessage(R.string.openfilehandler_noapp_message)
            .setPositiveButton(R.string.openfilehandler_noapp_search, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri search = Uri.parse("market://search?q=" + Uri.encode(mimeType));
                    FrequentIntents.OpenURL(activity, search.toString());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
}
