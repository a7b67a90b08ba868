/*
 * Shows one gallery element full size: its image plus an optional title and description panel that
 * a toggle button slides open and shut. The element comes serialized in the fragment arguments.
 * loadViews looks up the views and wires the toggle, and linkViewsAndControllers then fills them.
 * The text panel is measured after its first layout so the expand animation knows how tall to
 * grow, and it stays hidden until toggled. For elements without text, the whole content layout is
 * hidden.
 */
package com.brilalio.mycompany.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilalio.animation.CommonAnimations;
import com.brilalio.content.ui.fragment.ContentDetailFragment;
import com.brilalio.mycompany.CompanyApplication;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.ColorSpec;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.model.FeedManager;

import org.weltalor.view.AsyncImageView;
import org.weltalor.view.ViewUtils;

public class GalleryElementFragment extends ContentDetailFragment<FeedElement, FeedManager<FeedElement>>
{
	protected AsyncImageView image;
	protected ViewGroup contentLayout, textContainer;
	protected TextView title, description;
	protected ImageButton toggleButton;
	
	/**
	 * Full height of textContainer, measured once after its first layout; it is 0 until then.
	 */
	protected int textContainerHeight;
	
	protected GalleryElement galleryElement;
	protected int galleryIndex;
	
	public static final String EXTRA_KEY_GALLERY_ELEMENT = "galleryElement";
	
	@Override
	protected void configureFromArguments(Bundle args)
	{
		super.configureFromArguments(args);
		// The arguments must hold a GalleryElement under EXTRA_KEY_GALLERY_ELEMENT, because
		// configureViews uses it without a null check.
		galleryElement = (GalleryElement) args.getSerializable(EXTRA_KEY_GALLERY_ELEMENT);
	}
	
	@Override
	public int getLayoutResource()
	{
		return R.layout.fragment_gallery;
	}
	
	@Override
	protected void loadViews(View view, Bundle savedInstanceState)
	{
		super.loadViews(view, savedInstanceState);
		
		image = (AsyncImageView) view.findViewById(R.id.image);
        // adjustViewBounds lets the inner image view keep the bitmap's aspect ratio.
        image.getInternalImageView().setAdjustViewBounds(true);
		toggleButton = (ImageButton) view.findViewById(R.id.toggleButton);
		
		contentLayout = (ViewGroup) view.findViewById(R.id.contentLayout);
		textContainer = (ViewGroup) view.findViewById(R.id.textContainer);
		title = (TextView) view.findViewById(R.id.title);
		description = (TextView) view.findViewById(R.id.description);
		
		ColorSpec bgColor = getCompany().getGalleryBackgroundColor();
		// Without a gallery background color, the layout's own background stays.
		if(bgColor != null)
			ViewUtils.SetBackgroundDrawable(view, bgColor.getDrawable());
		
		toggleButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Any state other than VISIBLE (the panel starts GONE) means open it, and the icon
				// switches to the close image.
				if(textContainer.getVisibility() != View.VISIBLE)
				{
					toggleButton.setImageResource(R.drawable.btn_mehr_info_close);
					// Expands to the stored height, which is still 0 if the button is pressed
					// before the first layout.
					CommonAnimations.ExpandVertical(textContainer, 500, textContainerHeight);
				}
				else
				{
					toggleButton.setImageResource(R.drawable.btn_mehr_info);
					CommonAnimations.CollapseVertical(textContainer, 500);
				}
			}
		});
	}
	
	protected CompanyApplication getCompanyApplication()
	{
		// The cast requires the application to be a CompanyApplication.
		return (CompanyApplication) getNudgeApplication();
	}
	
	protected Company getCompany()
	{
		return getCompanyApplication().getCompany();
	}
	
	@Override
	protected void linkViewsAndControllers(View view, Bundle savedInstanceState)
	{
		super.linkViewsAndControllers(view, savedInstanceState);
		// Runs after super and uses the views found in loadViews.
		configureViews();
	}
	
	protected void configureTextView(TextView textView, String text)
	{
		if(text != null && text.length() > 0)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
			// Shown text is always black, whatever the company colors are.
			textView.setTextColor(Color.BLACK);
		}
		else
			textView.setVisibility(View.GONE);
	}
	
	private void configureViews()
	{
		if(galleryElement.hasText())
		{
			configureTextView(title, galleryElement.getTitle());
			configureTextView(description, galleryElement.getDescription());
			
			ColorSpec textBgColor = getCompany().getGalleryTextBackgroundColor();
			if(textBgColor != null)
			{
				ViewUtils.SetBackgroundDrawable(textContainer, textBgColor.getDrawable());
				ViewUtils.SetBackgroundDrawable(toggleButton, textBgColor.getDrawable());
			}
			
			// measure the text container once laid out, then hide it until toggled
			ViewTreeObserver observer = textContainer.getViewTreeObserver();
			if(observer.isAlive())
			{
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
				{
					@Override
					@SuppressWarnings("deprecation")
					public void onGlobalLayout()
					{
						// The listener removes itself, so only the first layout is measured;
						// without this, later layout passes would hide the panel again after the
						// user opened it.
						textContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						textContainerHeight = textContainer.getHeight();
						// The panel is hidden only after measuring, because a GONE view reports
						// height 0.
						textContainer.setVisibility(View.GONE);
					}
				});
			}
		}
		else
		{
			contentLayout.setVisibility(View.GONE);
		}
		
		// The image loads through the application's bitmap manager by the element's key, whether
		// or not the element has text.
		image.setImageBitmap(getNudgeApplication().getBitmapManager(), galleryElement.getImageKey());
	}
}
