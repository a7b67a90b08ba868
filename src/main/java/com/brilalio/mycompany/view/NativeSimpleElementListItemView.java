/*
 * Renders a feed element natively when its HTML summary follows a fixed cell markup, instead of
 * displaying the HTML. CanDisplayElement decides by plain substring checks on that markup.
 * configure reads the parts out of the same string with StringUtils.substringBetween: an arrow
 * flag, an image src, an h1 title and a p subtitle. Each part goes to a setter that hides its
 * widget when the part is absent.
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

import org.apache.commons.lang3.StringUtils;
import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.ReferencedBitmaps;
import org.weltalor.util.IOUtils;

public class NativeSimpleElementListItemView<ElementClass extends FeedElement> extends LinearLayout implements IContentViewItem<ElementClass> {
    
    private ImageView image;
    private ImageView arrow;
    private TextView title;
    private TextView subtitle;
    private int maxImageSize;
    
    public static boolean CanDisplayElement(FeedElement element) {
        // A null summary would throw at the contains call. Every check is an exact substring
        // match, so any change in attribute quoting or order fails it.
        String source = element.getHtmlSummary();
        boolean ret = source.contains("class=\"cellWrapper\"");
        if(ret) {
            // Besides the wrapper, the markup must carry one of the four simple cell classes. The
            // text div must also open directly with an h1 tag.
            ret = ret && (source.contains("class=\"cellSimpleText\"") ||
                    source.contains("class=\"cellSimpleTextSubline\"") ||
                    source.contains("class=\"cellSimpleTextImg\"") ||
                    source.contains("class=\"cellSimpleTextSublineImg\"") );
            ret = ret && source.contains("<div class=\"cellText\"><h1>");
        }
        return ret;
    }
    
    public NativeSimpleElementListItemView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_item_feed_native_simple, this);
        
        image = (ImageView)findViewById(R.id.image);
        arrow = (ImageView)findViewById(R.id.arrow);
        title = (TextView)findViewById(R.id.title);
        subtitle = (TextView)findViewById(R.id.subtitle);
    }
    
    public void configure(int position, ElementClass data) {
        String source = data.getHtmlSummary();
        {
            boolean arrowVisible = source.contains("class=\"cellArrow\"");
            this.setShowArrow(arrowVisible);
        }
        {
            // substringBetween returns null when either marker is missing, which makes
            // setImageFromImageName hide the image.
            String imageSection = StringUtils.substringBetween(source, "<div class=\"cellImg\"><img src=\"", "\"");
            this.setImageFromImageName(imageSection, data.getBitmaps());
        }
        {
            // The text section ends at the first closing div after the cellText opening. If that
            // opening is missing, textSection is null and both lookups below also return null.
            String textSection = StringUtils.substringBetween(source, "<div class=\"cellText\">", "</div>");
            String titleStr = StringUtils.substringBetween(textSection, "<h1>", "</h1>");
            this.setTitle(titleStr);
            
            String subtitleStr = StringUtils.substringBetween(textSection, "<p>", "</p>");
            // Only the exact form <br> is turned into a line break. Other forms stay in the text
            // as written.
            if(subtitleStr != null) subtitleStr = subtitleStr.replace("<br>", "\n");
            this.setSubtitle(subtitleStr);
        }
    }
    
    public void setTitle(String title) {
        this.title.setText(title);
    }
    
    public void setSubtitle(String subtitle) {
        // Both null and empty hide the subtitle, so a p tag with no content takes no space.
        if(subtitle == null || subtitle.isEmpty()) {
            this.subtitle.setVisibility(GONE);
        } else {
            this.subtitle.setVisibility(VISIBLE);
            this.subtitle.setText(subtitle);
        }
    }
    
    private int getMaxImageSize() {
        // Stays 0 until the image view has been measured, and is read again on every call until
        // then.
        if(maxImageSize == 0) {
            maxImageSize = image.getMeasuredHeight();
        }
        return maxImageSize;
    }
    
    public void setImageFromImageName(String imageName, ReferencedBitmaps bitmaps) {
        boolean visible = (imageName != null);
        if(visible) {
            // The src value is passed through IOUtils.LastPathComponent before being used as the
            // key into the element's bitmaps.
            imageName = IOUtils.LastPathComponent(imageName);
            Bitmap bitmap;
            int maxImageSize = getMaxImageSize();
            if(maxImageSize > 0) {
                bitmap = bitmaps.get(imageName, AbstractBitmapManager.ScaleMode.Fast, maxImageSize, maxImageSize);
            } else {
                bitmap = bitmaps.get(imageName);
            }
            image.setImageBitmap(bitmap);
            // The image stays visible only if a name was present and the lookup returned a bitmap.
            visible &= (bitmap != null);
        }
        image.setVisibility(visible ? VISIBLE : GONE);
    }
    
    public void setShowArrow(boolean show) {
        arrow.setVisibility(show ? VISIBLE : GONE);
    }
    
}
