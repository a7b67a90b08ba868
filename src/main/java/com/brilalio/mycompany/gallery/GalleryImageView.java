/*
 * Cycles through a list of gallery images by cross-animating two stacked ImageViews inside a
 * frame. configure loads the first bitmap into the current view. A ParallelViewChangeAnimator then
 * calls back to load the next bitmap, animate the current view out, switch to the other view and
 * animate it in. currentImageViewIndex picks which of the two views is current and
 * currentBitmapIndex which element it shows, wrapping at the end of the list. The frame's height
 * follows the first image's aspect ratio, capped at 0.66 of the width.
 */
package com.brilalio.mycompany.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilalio.NudgeActivity;
import com.brilalio.animation.ParallelViewChangeAnimator;
import com.brilalio.animation.PeriodicAnimator;
import com.brilalio.animation.ViewChangeAnimator;
import com.brilalio.mycompany.R;

import java.util.ArrayList;
import java.util.List;

import org.weltalor.bitmap.AbstractBitmapManager;

public class GalleryImageView extends FrameLayout implements PeriodicAnimator.PeriodicallyAnimated,
															 ViewChangeAnimator.Listener
{
	protected final ImageView[] images = new ImageView[2];
	
	protected ParallelViewChangeAnimator animator;
	
	/**
	 * currentImageViewIndex is always 0 or 1; currentBitmapIndex stays -1 until configure finds at
	 * least one element.
	 */
	protected int currentImageViewIndex, currentBitmapIndex;
	
	protected AbstractBitmapManager bitmapManager;
	
	protected final List<GalleryElement> galleryElements = new ArrayList<GalleryElement>();
	
	public GalleryImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		init();
	}
	
	public GalleryImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		init();
	}
	
	public int getCurrentImageViewIndex()
	{
		return currentImageViewIndex;
	}
	
	public List<GalleryElement> getGalleryElements()
	{
		return galleryElements;
	}
	
	protected void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.view_gallery_image, this);
		
		// setup animator for alternating images:
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			animator = new ParallelViewChangeAnimator(this, getContext(), R.anim.gallery_out_nofade, R.anim.gallery_in_nofade);
		else
			animator = new ParallelViewChangeAnimator(this, getContext(), R.anim.gallery_out, R.anim.gallery_in);

		// set view fields:
		images[0] = (ImageView) findViewById(R.id.image0);
		// Below Honeycomb, the no-fade animation resources are used instead.
		images[1] = (ImageView) findViewById(R.id.image1);
		for(ImageView image : images)
		{
			image.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		currentImageViewIndex = 0;
		currentBitmapIndex = -1;
		
		// The hosting context must be a NudgeActivity, or the cast throws.
		bitmapManager = ((NudgeActivity)getContext()).getBitmapManager();
	}
	
	protected Bitmap loadBitmapAtIndex(int index, int width, int height)
	{
		Bitmap bitmap;
		// A non-positive size loads the bitmap unscaled; otherwise it is scaled in Full mode to
		// the given size.
		if(width <= 0 || height <= 0)
	    	bitmap = bitmapManager.get(galleryElements.get(index).getImageKey());
		else
			bitmap = bitmapManager.get(galleryElements.get(index).getImageKey(), AbstractBitmapManager.ScaleMode.Full, width, height);
		return bitmap;
	}
	
	protected void displayBitmapAtIndex(ImageView image, int index)
	{
		// Uses the view's current size, so before layout, when the size is 0, the bitmap loads
		// unscaled.
		Bitmap bitmap = loadBitmapAtIndex(index, image.getWidth(), image.getHeight());
		image.setImageBitmap(bitmap);
	}
	
	public void configure(List<GalleryElement> elements)
	{
		// The list is replaced, not merged; null counts as an empty list and hides the view.
		galleryElements.clear();
		if(elements != null)
			galleryElements.addAll(elements);
		if(galleryElements.size() > 0)
		{
			setVisibility(View.VISIBLE);
			
			ImageView currentImageView = images[currentImageViewIndex];
			currentBitmapIndex = 0;
			// Shows the first element in whichever view is current, with no animation, and loads
			// it unscaled.
			currentImageView.setImageBitmap(loadBitmapAtIndex(currentBitmapIndex, 0, 0));
		}
		else
		{
			setVisibility(View.GONE);
		}
	}
	
	// ViewChangeAnimator.Listener methods:
	
	@Override
	public void onViewChangeAnimatorStarts(ViewChangeAnimator animator) 
	{ 
	}

	@Override
	public void onViewChangeAnimatorRequestsChange(ViewChangeAnimator animator) 
	{
		// update bitmap of current image view:
		if(galleryElements.size() > 0)
		{
			ImageView currentImageView = images[currentImageViewIndex];
			// Advances and wraps: with three elements, index 2 becomes 3 % 3 = 0.
			currentBitmapIndex = ++currentBitmapIndex % galleryElements.size();
			displayBitmapAtIndex(currentImageView, currentBitmapIndex);
		}
	}
	
	@Override
	public void onViewChangeAnimatorStartOutAnimation(Animation animation) 
	{
		ImageView currentImageView = images[currentImageViewIndex];
		currentImageView.startAnimation(animation);
		
    	// The index flips right after the outgoing view starts its animation, so the in-animation
    	// handler and the next bitmap change use the other view.
    	currentImageViewIndex = currentImageViewIndex == 0 ? 1 : 0;
	}

	@Override
	public void onViewChangeAnimatorStartInAnimation(Animation animation) 
	{
		ImageView currentImageView = images[currentImageViewIndex];
		currentImageView.startAnimation(animation);
	}

	@Override
	public void onViewChangeAnimatorFinishes(ViewChangeAnimator animator) 
	{ 
	}
	
	// PeriodicAnimator.PeriodicallyAnimated methods:
	
	@Override
	public void startPeriodicAnimation()
	{
		// With one element or none there is nothing to alternate, so the animator is not started.
		if(galleryElements.size() > 1)
			animator.start();
	}
	
	@Override
	public long getPeriodicAnimationInterval()
	{
		return 4000;
	}
	
	// sizes the view in proportion to its width:
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float h_proportion = 0.66f; // default height is 0.66 of the width (but no picture may be larger) 
		// In the layout editor, or with no elements, no bitmap is loaded and the default ratio
		// applies.
		if(!isInEditMode() && galleryElements.size() > 0)
		{
			Bitmap firstBitmap = loadBitmapAtIndex(0, 0, 0);
			if(firstBitmap != null)
			{
				float bitmap_h_proportion = (float)firstBitmap.getHeight()/(float)firstBitmap.getWidth();
				// A wider image lowers the ratio, but a taller one cannot raise it: 800x400 gives
				// 0.5, while 400x800 gives 2.0 and the 0.66 default stays. With width 1000 the
				// height is then 500 or 660.
				h_proportion = Math.min(h_proportion, bitmap_h_proportion);
			}
		}
		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = (int)(w * h_proportion);
		
		setMeasuredDimension(w, h);
		
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		// Both children get exactly the frame's size, and FIT_XY stretches each bitmap to fill it.
		images[0].measure(childWidthMeasureSpec, childHeightMeasureSpec);
		images[1].measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
}
