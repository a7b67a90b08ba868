package org.weltalor.util;

import android.app.Activity;

import org.weltalor.R;

/**
 * Picks the file handler, and its chooser title, for a MIME type.
 */
public final class OpenFileHandlerFactory {

    private OpenFileHandlerFactory() {}

    /**
     * @param mimeType the file's type, or null when unknown: then any app may be chosen
     */
    public static OpenFileHandler HandlerForMIMEType(Activity activity, String mimeType) {
        if(mimeType == null) {
            mimeType = "*/*";
        }
        String title;
        if(mimeType.equals("application/pdf")) {
            title = activity.getString(R.string.openfilehandler_title_pdf);
        } else {
            title = activity.getString(R.string.openfilehandler_title_param, mimeType);
        }
        return new OpenFileHandler(activity, mimeType, title);
    }
}
