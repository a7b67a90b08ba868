/*
 * Shows one image of a descriptor at a time and steps through the rest on each animator change
 * request. Bitmaps are requested at the image view's current size. Before layout, when that size
 * is zero, a square default is used: half the shorter display side, computed once for all
 * instances. The out and in animations run on the whole cell, and a change replaces the bitmap
 * with the next one that loads.
 */
package com.brilalio.mycompany.view.cell;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalio.animation.ViewChangeAnimator;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.CellDescriptor;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.IndexedBitmaps;

public class MainCellViewSingle extends MainCellView {
    
    /**
     * Shared by all instances and computed on first need from the first view lacking a laid-out
     * size. Zero means not yet computed.
     */
    private static int DEFAULT_IMAGE_SIZE = 0;
    
    protected ImageView image;
    /**
     * Index of the last image tried. loadNextBitmap advances from it, wrapping past the end.
     */
    protected int currentBitmapIndex = -1;
    /**
     * Null means nothing is loaded, which is what makes configure load an image.
     */
    protected Bitmap currentBitmap = null;
    
    public MainCellViewSingle(final Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(getContext(), R.layout.cell_main_simple, this);
        image  = (ImageView)findViewById(R.id.image);
        title  = (TextView)findViewById(R.id.title);
    }
    
    @Override
    public void configure(final CellDescriptor d) {
        // A view recycled for another feed's descriptor drops the image of the previous one.
        if(d != descriptor) {
            currentBitmap = null;
            image.setImageBitmap(null);
        }
        super.configure(d);
        
        // Loads only while no bitmap is set, so reconfiguring a view with the same descriptor keeps
        // its current image. loadNextBitmap advances before loading, so with two or more images
        // the first one shown is index 1.
        if(descriptor.getImages().size() > 0 && currentBitmap == null) {
            currentBitmapIndex = 0;
            loadNextBitmap();
            image.setImageBitmap(currentBitmap);
        }
    }
    
    @Override
    protected int minAnimationMillis() {
        return 4000;
    }
    
    @Override
    protected int maxAnimationMillis() {
        return 7000;
    }
    
    /**
     * Half the shorter side of the display. For example, 1080 by 1920 gives 540. Falls back to 400
     * when the context is not an Activity or the result is zero.
     */
    public final int ComputeDefaultImageSize() {
        int tmpImageSize = 0;
        Context context = getContext();
        if(context != null && context instanceof Activity) {
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            tmpImageSize = (int)(Math.min(display.getWidth(), display.getHeight()) * 0.5f);
        }
        return tmpImageSize > 0 ? tmpImageSize : 400;
    }
    
    protected void loadNextBitmap() {
        
        // Both are zero before layout, which is when the static default size is used instead.
        int w = image.getWidth();
        int h = image.getHeight();
        AbstractBitmapManager.ScaleMode sm = AbstractBitmapManager.ScaleMode.Full;
        if(w == 0 || h == 0) {
            if(DEFAULT_IMAGE_SIZE == 0) {
                DEFAULT_IMAGE_SIZE = ComputeDefaultImageSize();
            }
            w = h = DEFAULT_IMAGE_SIZE;
        }
        
        IndexedBitmaps images = descriptor.getImages();
        final int maxBitmapIndex = images.size();
        
        // With no images currentBitmap keeps its value. With one image, index 0 is always loaded,
        // whatever currentBitmapIndex holds.
        if(images.size() < 2) {
            if(images.size() == 1) {
                currentBitmap = images.getAt(0, sm, w, h);
            }
        } else {
            boolean found = false;
            // Tries each index at most once, starting after the current one. For example, 3 images
            // at index 2 try 0, 1, 2. If none loads, the index is back where it started and
            // currentBitmap keeps its previous value.
            for(int i=0; i<maxBitmapIndex && !found; ) {
                currentBitmapIndex++;
                currentBitmapIndex %= maxBitmapIndex;
                
                Bitmap image = images.getAt(currentBitmapIndex, sm, w, h);
                if(image != null) {
                    currentBitmap = image;
                    found = true;
                }
                ++i;
            } 
        }
    }
    
    
    
    @Override
    public void onViewChangeAnimatorStarts(final ViewChangeAnimator a) {}
    
    @Override
    public void onViewChangeAnimatorStartOutAnimation(Animation animation) {
        // Animates the whole cell, unlike the multiple cell, which animates a single slot.
        startAnimation(animation);
    }
    
    @Override
    public void onViewChangeAnimatorStartInAnimation(Animation animation) {
        startAnimation(animation);
    }
    
    @Override
    public void onViewChangeAnimatorRequestsChange(ViewChangeAnimator a) {
        // Advances to the next loadable image and shows it. If nothing new loads, the same bitmap
        // is set again.
        loadNextBitmap();
        image.setImageBitmap(currentBitmap);
    }
    
    @Override
    public void onViewChangeAnimatorFinishes(ViewChangeAnimator a) {}
    
}
