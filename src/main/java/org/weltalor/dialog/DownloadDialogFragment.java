/*
 * Drives one download behind a LoadDialogFragment. Showing first checks for WiFi and may ask the
 * user. It then shows the dialog, queues the request with the fragment's own DownloadManager,
 * listens to the download and resumes the manager. The download's finish or failure, and a user
 * cancel, all go through end, which stops listening, dismisses the dialog and tells the listener.
 */
package org.weltalor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.weltalor.R;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;

/**
 * A load dialog that runs one download and closes when it ends. Its listener hears whether the
 * download succeeded; closing the dialog by hand counts as a failure.
 */
public class DownloadDialogFragment extends LoadDialogFragment implements Download.Listener {

    public interface Listener {
        public void downloadDialogDidDismiss(DownloadDialogFragment dialog, boolean downloadSucceeded);
    }

    private final DownloadManager downloadManager = new DownloadManager();
    private Download.Request request;
    private Download download;
    private Listener listener;

    public static DownloadDialogFragment NewInstanceForDownload(Download.Request request) {
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        fragment.request = request;
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after the parent's onCreate, so this setting overrides the parent's false and lets
        // the user close the dialog.
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    /**
     * Shows the dialog and begins the download. Without WiFi, the user is asked first whether to
     * download anyway.
     */
    public void showAndBeginDownloadCheckingWiFi(FragmentActivity activity, final FragmentManager manager, final String tag) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Missing WiFi info, as on a device without WiFi, counts as not connected and leads to the
        // question.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi != null && wifi.isConnected()) {
            showAndBeginDownload(manager, tag);
        } else {
            // Declining leaves nothing shown or queued, and the listener hears nothing.
            new AlertDialog.Builder(activity)
                .setTitle(R.string.no_wifi_detected)
                .setMessage(R.string.no_wifi_detected_description)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAndBeginDownload(manager, tag);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        }
    }

    private void showAndBeginDownload(FragmentManager manager, String tag) {
        show(manager, tag);
        download = downloadManager.queueRequest(request);
        download.addListener(this);
        downloadManager.resume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap reaches here and ends the wait as a failed download.
        super.onCancel(dialog);
        end(false);
    }

    private void end(boolean succeeded) {
        // Removed first, so the download reports nothing more to a dialog that is closing.
        download.removeListener(this);
        // Allows state loss because download callbacks may come after the activity has saved its
        // state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
        if(listener != null) {
            listener.downloadDialogDidDismiss(this, succeeded);
        }
    }

    @Override
    public void onDownloadStarted(Download download) {}

    @Override
    public void onDownloadRate(Download download, float rate) {
        // The rate text is visible only if setShowsRate(true) was called; otherwise the rate is
        // stored but its text stays hidden.
        setProgressRate(rate);
    }

    @Override
    public void onDownloadFinished(Download download) {
        end(true);
    }

    @Override
    public void onDownloadFailed(Download download) {
        end(false);
    }
}
