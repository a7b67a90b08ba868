/*
 * Inflates a layout holding an image and a progress bar into this frame and keeps the two views.
 * setImageBitmap clears the image, shows the bar and runs manager.get(key) in an AsyncTask, whose
 * result replaces the image on the main thread. setImageResource and each new setImageBitmap
 * cancel the load still running.
 */
package org.weltalor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.weltalor.R;
import org.weltalor.bitmap.AbstractBitmapManager;

/**
 * An image view that loads its bitmap from a bitmap manager in the background, showing a
 * progress spinner meanwhile.
 */
public class AsyncImageView extends FrameLayout {

    private final ImageView imageView;
    private final ProgressBar progressBar;
    /**
     * The load in flight, or null when none is.
     */
    private AsyncTask<Void, Void, Bitmap> loadTask;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.async_imageview, this);
        imageView = (ImageView) findViewById(R.id.asyncimageview_image);
        // These ids must be in R.layout.async_imageview, or the fields are null.
        progressBar = (ProgressBar) findViewById(R.id.asyncimageview_progress_bar);
    }

    public ImageView getInternalImageView() {
        return imageView;
    }

    /**
     * Shows the bitmap of key once the manager has loaded it, replacing any load still going on.
     */
    public void setImageBitmap(final AbstractBitmapManager manager, final String key) {
        cancelLoad();
        imageView.setImageDrawable(null);
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return manager.get(key);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                loadTask = null;
                progressBar.setVisibility(View.GONE);
                // A null bitmap leaves the image empty.
                imageView.setImageBitmap(bitmap);
            }
        };
        loadTask.execute();
    }

    public void setImageResource(int resId) {
        cancelLoad();
        progressBar.setVisibility(View.GONE);
        imageView.setImageResource(resId);
    }

    private void cancelLoad() {
        if(loadTask != null) {
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // an older load never overwrites a newer image.
            loadTask.cancel(false);
            loadTask = null;
        }
    }
}
