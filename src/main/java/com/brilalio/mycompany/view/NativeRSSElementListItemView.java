/*
 * Shows an RSS element as a native row with title, publication date, description and an optional
 * image. The image is requested as a square bounded by the image view's measured height, and the
 * bitmap comes from the element's own bitmap set. When no bitmap is shown, the title container's
 * layout weight is raised to 1.0 to take the freed space. When a bitmap is shown, the weight goes
 * back to the value the inflated layout gave it.
 */
package com.brilalio.mycompany.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.rss.AbstractRSSElement;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.ReferencedBitmaps;

public class NativeRSSElementListItemView<ElementClass extends FeedElement> extends LinearLayout implements IContentViewItem<ElementClass> {
    
    private TextView date;
    private TextView title;
    private TextView content;
    private ImageView image;
    private LinearLayout titleContainer;
    
    /**
     * Read from the inflated layout in the constructor so it can be restored whenever an image is
     * shown again.
     */
    private float titleContainerDefaultWeight;
    /**
     * Zero means the size has not been read yet, and getMaxImageSize retries it on each call.
     */
    private int maxImageSize;
    
    public static boolean CanDisplayElement(FeedElement element) {
        return element instanceof AbstractRSSElement;
    }
    
    public NativeRSSElementListItemView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_item_feed_native_rss, this);
        
        image               = (ImageView)findViewById(R.id.image);
        date                = (TextView)findViewById(R.id.date);
        title               = (TextView)findViewById(R.id.title);
        content             = (TextView)findViewById(R.id.content);
        titleContainer      = (LinearLayout)findViewById(R.id.titleContainer);
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleContainer.getLayoutParams();
        titleContainerDefaultWeight = params.weight;
    }
    
    private int getMaxImageSize() {
        // Before the view is measured getMeasuredHeight returns 0, so the value stays unset and is
        // read again next time. Once it is non-zero it is kept for the life of the view.
        if(maxImageSize == 0) {
            maxImageSize = image.getMeasuredHeight();
        }
        return maxImageSize;
    }
    
    public void configure(int position, ElementClass data) {
        
        AbstractRSSElement rss = (AbstractRSSElement)data;
        title.setText(rss.getTitle());
        date.setText(rss.getPubDateStr());
        content.setText(rss.getDescription());
        
        Bitmap bitmap = null;
        String imageFile = rss.getImageName();
        // With no image name, no bitmap is looked up and bitmap stays null, so the image is hidden
        // below.
        if(imageFile != null) {
            ReferencedBitmaps bitmaps = rss.getBitmaps();
            int maxImageSize = getMaxImageSize();
            if(maxImageSize > 0) {
                // Square bound with fast scaling. For example, a measured height of 120 requests
                // at most 120 by 120. With no size known yet, the unscaled lookup is used instead.
                bitmap = bitmaps.get(imageFile, AbstractBitmapManager.ScaleMode.Fast, maxImageSize, maxImageSize);
            } else {
                bitmap = bitmaps.get(imageFile);
            }
            image.setImageBitmap(bitmap);
        }
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleContainer.getLayoutParams();
        // A null bitmap covers both a missing image name and a failed lookup. In either case the
        // image view is hidden and the title container gets weight 1.0.
        if(bitmap == null) {
            image.setVisibility(GONE);
            params.weight = 1.0f;
        } else {
            image.setVisibility(VISIBLE);
            params.weight = titleContainerDefaultWeight;
        }
        
    }
    
}
