/*
 * Opens an attachment's file for the user, downloading it first when it is not on the device.
 * displayAttachmentContents stores the activity and attachment in fields, then either opens the
 * file at once or shows a download dialog with itself as listener. When the dialog is dismissed,
 * the callback reuses those fields to open the file or report the failure. Opening picks a file
 * handler from the file's guessed MIME type.
 */
package com.brilalio.mycompany.hierarchical;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.brilalio.content.ExtraData;
import com.brilalio.mycompany.R;

import java.io.IOException;

import org.weltalor.dialog.DownloadDialogFragment;
import org.weltalor.util.OpenFileHandler;
import org.weltalor.util.OpenFileHandlerFactory;

public class AttachmentViewer implements DownloadDialogFragment.Listener {

    private FragmentActivity activity;
    private Attachment attachment;

    public void displayAttachmentContents(FragmentActivity activity, Attachment attachment) {
        // These are kept in fields because downloadDialogDidDismiss receives neither of them, yet
        // it needs both to open the file later.
        this.activity = activity;
        this.attachment = attachment;

        ExtraData data = attachment.getExtraData();
        if(data.existsFile()) {
            showFileHandlerToDisplayContents();
        } else {
            DownloadDialogFragment loadFragment = DownloadDialogFragment.NewInstanceForDownload(data.getDownloadRequest());
            loadFragment.setListener(this);
            loadFragment.setShowsRate(true);
            loadFragment.showAndBeginDownloadCheckingWiFi(activity, activity.getSupportFragmentManager(), "DownloadFragment");
        }
    }

    private void showFileHandlerToDisplayContents() {
        ExtraData data = attachment.getExtraData();
        String mimetype = data.guessedMimeContentType();
        OpenFileHandler fileHandler = OpenFileHandlerFactory.HandlerForMIMEType(activity, mimetype);
        try {
            fileHandler.openFile(data.location, data.filepath);
        } catch (IOException e) {
            Toast.makeText(activity, R.string.error_attachment_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void downloadDialogDidDismiss(DownloadDialogFragment dialog, boolean downloadSucceeded) {
        if(downloadSucceeded) {
            // The Handler binds to the looper of the thread running this callback, and the file is
            // opened 500 ms after the dialog reports success.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFileHandlerToDisplayContents();
                }
            }, 500);

        } else {
            Toast.makeText(activity, R.string.error_attachment_cant_download, Toast.LENGTH_SHORT).show();
        }
    }

}
