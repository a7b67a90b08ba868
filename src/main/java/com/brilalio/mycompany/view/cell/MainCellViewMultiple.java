/*
 * Shows up to four of a descriptor's images in a 2x2 grid of image views. configure fills the
 * slots with existing image files, starting at a random image and recording the path shown in each
 * slot in shownImagePaths. When the animator starts, one random filled slot is chosen. On a change
 * request, that slot gets a path not currently shown, and only this slot's view runs the out and
 * in animations. Swapping and animating happen only when the descriptor has more images than
 * slots.
 */
package com.brilalio.mycompany.view.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalio.animation.ViewChangeAnimator;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.CellDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.IndexedBitmaps;

public class MainCellViewMultiple extends MainCellView {
    
    /**
     * Rows and columns of the grid. With 2, the constructor builds 2 rows of 2, giving 4 image
     * views.
     */
    protected static int MATRIX_SIZE = 2;
    
    /**
     * Slot picked in onViewChangeAnimatorStarts for the current change. -1 means no slot, which
     * blocks both animation and swapping.
     */
    protected volatile int currentBitmapIndex = -1;
    
    protected LinearLayout table;
    protected List<ImageView> imageViews = new ArrayList<ImageView>();
    /**
     * Maps slot index to the image path that slot displays. Change requests read it to avoid
     * showing the same path twice.
     */
    protected SparseArray<String> shownImagePaths = new SparseArray<String>();
    
    protected int childWidth, childHeight;
    
    public MainCellViewMultiple(final Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(getContext(), R.layout.cell_main_multiple, this);
        title  = (TextView)findViewById(R.id.title);
        table  = (LinearLayout)findViewById(R.id.table);
        // The weight sum equals the number of children, each of weight 1.0, so rows and columns
        // split the space evenly.
        table.setWeightSum(MATRIX_SIZE);
        
        for(int i=0; i<MATRIX_SIZE; i++) {
            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setWeightSum(MATRIX_SIZE);
            for(int j=0; j<MATRIX_SIZE; j++) {
                final ImageView img = new ImageView(getContext());
                // Slots start hidden, and configure shows as many as the descriptor has images.
                img.setVisibility(View.GONE);
                imageViews.add(img);
                row.addView(img, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
            table.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
        
    }
    
    @Override
    protected int minAnimationMillis() {
        // 2500 to 6000 milliseconds for this cell, against 4000 to 7000 for the single-image cell.
        return 2500;
    }
    
    @Override
    protected int maxAnimationMillis() {
        return 6000;
    }
    
    @Override
    public void configure(final CellDescriptor descriptor) {
        super.configure(descriptor);
        
        // Cleared because a recycled view may still hold paths from an earlier descriptor.
        shownImagePaths.clear();
        IndexedBitmaps bitmaps = descriptor.getImages();
        
        final int size = imageViews.size();
        final int imageCount = bitmaps.size();
        // Starts at a random offset and wraps, so different images fill the slots on each
        // configure. For example, 6 images with rand 4 are tried in order 4, 5, 0, 1, 2, 3. Paths
        // whose file does not exist are skipped, and each found path takes the next slot. The loop
        // stops once the slot count is reached.
        if(imageCount > 0) {
            final int rand = RANDOM_GEN.nextInt(imageCount);
            for(int i=0; i<imageCount; ++i) {
                if(shownImagePaths.size() >= size) break;
                
                String path = bitmaps.getKeyAt((rand+i)%imageCount);
                if(bitmaps.existsBitmapFile(path)) {
                    shownImagePaths.append(shownImagePaths.size(), path);
                }
            }
        }
        for(int i=0; i<size; ++i) {
            final ImageView iv = imageViews.get(i);
            // Visibility follows the image count, while a bitmap is set only for slots that
            // received a path. For example, with 3 images of which one file is missing, slots 0 to
            // 2 are visible but only slots 0 and 1 get a new bitmap.
            if(i < imageCount) {
                iv.setVisibility(View.VISIBLE);
                if(i < shownImagePaths.size()) {
                    AbstractBitmapManager bm = bitmaps.getBitmapManager();
                    String path = shownImagePaths.get(i);
                    iv.setImageBitmap(bm.get(path));
                }
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onViewChangeAnimatorStarts(final ViewChangeAnimator a) {
        
        // Chosen only among slots that can be filled. For example, 3 images give a slot from 0 to
        // 2, and no images give -1.
        final int numImages = Math.min(imageViews.size(), descriptor.getImages().size());
        
        if(numImages > 0) {
            currentBitmapIndex = RANDOM_GEN.nextInt(numImages);
        } else {
            currentBitmapIndex = -1;
        }
    }
    
    @Override
    public void onViewChangeAnimatorStartOutAnimation(Animation animation) {
        startRequestedAnimation(animation);
    }
    
    @Override
    public void onViewChangeAnimatorStartInAnimation(Animation animation) {
        startRequestedAnimation(animation);
    }
    
    public void startRequestedAnimation(Animation animation) {
        // Animation runs only when there are more images than slots, the same condition under
        // which a change request swaps an image.
        if(currentBitmapIndex != -1 && descriptor.getImages().size() > imageViews.size()) {
            imageViews.get(currentBitmapIndex).startAnimation(animation);
        }
    }
    
    @Override
    public void onViewChangeAnimatorRequestsChange(ViewChangeAnimator a) {
        IndexedBitmaps images = descriptor.getImages();
        final int size = imageViews.size();
        final int maxBitmapIndex = images.size();
        if(currentBitmapIndex != -1 && maxBitmapIndex > size) {
            // The scan starts at a random image and wraps around. Every unshown path overwrites
            // the selection, so the last unshown one in scan order wins. For example, with 6
            // images and rand 2 the order is 2, 3, 4, 5, 0, 1. The condition keeps the loop going
            // past the end while nothing has been selected.
            int rand = RANDOM_GEN.nextInt(images.size());
            
            String selectedBitmapPath = null;
            for(int i=0; i<maxBitmapIndex || selectedBitmapPath == null; ++i) {
                int currBitmapIndex = (i+rand)%maxBitmapIndex;
                String bitmapPath = images.getKeyAt(currBitmapIndex);
                int idx = shownImagePaths.indexOfValue(bitmapPath);
                if(idx < 0) { // image is not shown yet
                    selectedBitmapPath = bitmapPath;
                }
            }
            // Replaces the slot's recorded path so that later scans treat the new image as shown
            // and the old one as free.
            shownImagePaths.remove(currentBitmapIndex);
            shownImagePaths.put(currentBitmapIndex, selectedBitmapPath);
            final Bitmap image = images.get(selectedBitmapPath);
            
            ImageView iv = imageViews.get(currentBitmapIndex);
            iv.setImageBitmap(image);
        }
    }
    
    @Override
    public void onViewChangeAnimatorFinishes(ViewChangeAnimator a) {}
    
}
