/*
 * Base detail fragment for one feed element that redraws when the element's extra data arrives.
 * Once views are linked it colors the background from the manager, subscribes to it and calls
 * configureViews. Each finished extra-data download whose local file belongs to the element calls
 * configureViews again. Subclasses fill the views there, so it can run more than once per view.
 */
package com.brilalio.mycompany;

import android.os.Bundle;
import android.view.View;

import com.brilalio.content.IUpdatableManager;
import com.brilalio.content.IUpdatableManagerListener;
import com.brilalio.content.ui.fragment.ContentFragment;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.model.FeedManager;
import com.brilalio.mycompany.view.FeedViewUtil;

import org.weltalor.download.Download;

public abstract class FeedElementDetailFragment<ElementClass extends FeedElement, ManagerClass extends FeedManager<ElementClass>> extends ContentFragment<ElementClass, ManagerClass>
	implements IUpdatableManagerListener<IUpdatableManager<ElementClass>> {

	@Override
	protected void linkViewsAndControllers(View rootView, Bundle extras) {
		super.linkViewsAndControllers(rootView, extras);
		
		FeedViewUtil.SetDescriptorBackgroundColor(rootView, getManager());
		getManager().addListener(this);
		
		this.configureViews();
	}
	
	/**
	 * The listener added in linkViewsAndControllers is removed with the views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getManager().removeListener(this);
	}

	/**
	 * Runs on first link and again after each matching download, so it may find its views already
	 * filled.
	 */
	protected abstract void configureViews();

	@Override
	public void onContentManagerStartsUpdate(
			IUpdatableManager<ElementClass> manager) {
	}

	@Override
	public void onContentManagerCompletedMainData(
			IUpdatableManager<ElementClass> manager) {
	}

	@Override
	public void onContentManagerFailedMainData(
			IUpdatableManager<ElementClass> manager) {
	}

	@Override
	public void onContentManagerExtraDataStarts(
			IUpdatableManager<ElementClass> manager) {
	}

	@Override
	public void onContentManagerExtraDataDownloadFinished(
			IUpdatableManager<ElementClass> manager, Download download) {
		// Downloads are matched by local file name; a finished download that is not part of this
		// element's extra data leaves the views as they are.
		if(getElement().containsExtraData(download.getLocalFileName())) {
			this.configureViews();
		}
	}

	@Override
	public void onContentManagerExtraDataReachedRate(
			IUpdatableManager<ElementClass> manager, float rate) {
	}

	@Override
	public void onContentManagerExtraDataCompleted(
			IUpdatableManager<ElementClass> manager) {
	}

	@Override
	public void onContentManagerExtraDataCompletedWithErrors(
			IUpdatableManager<ElementClass> manager) {
	}
}
