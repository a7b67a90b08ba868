/*
 * GetStartIntent packs the element list and the start index into the intent, and configureActivity
 * reads them back. loadViews finds the pager, and linkViewsAndControllers gives it an adapter that
 * builds one GalleryElementFragment per element, then moves to the index.
 */
package com.brilalio.mycompany.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.brilalio.NudgeActivity;
import com.brilalio.mycompany.R;

import java.util.ArrayList;

/**
 * Full screen gallery: one GalleryElementFragment page per element, opened at the given index.
 */
public class GalleryActivity extends NudgeActivity {

	private static final String EXTRA_KEY_ELEMENTS = "gallery.elements";
	private static final String EXTRA_KEY_INDEX = "gallery.index";

	protected ViewPager viewPager;
	protected ArrayList<GalleryElement> elements;
	protected int index;

	/**
	 * The list travels as a Serializable extra, so GalleryElement must be Serializable.
	 */
	public static Intent GetStartIntent(Context context, ArrayList<GalleryElement> elements, int index) {
		Intent intent = new Intent(context, GalleryActivity.class);
		intent.putExtra(EXTRA_KEY_ELEMENTS, elements);
		intent.putExtra(EXTRA_KEY_INDEX, index);
		return intent;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_gallery;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void configureActivity(Bundle extras) {
		super.configureActivity(extras);
		elements = (ArrayList<GalleryElement>) extras.getSerializable(EXTRA_KEY_ELEMENTS);
		// A missing index reads as 0.
		index = extras.getInt(EXTRA_KEY_INDEX);
	}

	@Override
	protected void loadViews(Bundle extras) {
		super.loadViews(extras);
		viewPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	protected void linkViewsAndControllers(Bundle extras) {
		super.linkViewsAndControllers(extras);
		// FragmentStatePagerAdapter keeps only the saved state of pages out of view, not their
		// fragments.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return elements.size();
			}

			@Override
			public Fragment getItem(int position) {
				Bundle arguments = new Bundle();
				// The element goes in as arguments, so a fragment the system recreates still has
				// it.
				arguments.putSerializable(GalleryElementFragment.EXTRA_KEY_GALLERY_ELEMENT, elements.get(position));
				GalleryElementFragment fragment = new GalleryElementFragment();
				fragment.setArguments(arguments);
				return fragment;
			}
		});
		// Set after the adapter, since before that the pager has no pages. ViewPager clamps an
		// index past the end to the last page.
		viewPager.setCurrentItem(index);
	}
}
