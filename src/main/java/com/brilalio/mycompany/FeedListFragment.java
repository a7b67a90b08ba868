/*
 * Base list fragment that shows a feed manager's elements, starts their extra data download and
 * refreshes the list when it ends. Configuring from arguments subscribes to the manager and starts
 * the download. Linking views subscribes again, colors the scroll view, removes dividers and sends
 * item taps to showElement. Finished main data restarts the extra download. Extra data completion,
 * with or without errors, has the adapter free memory and redraw.
 */
package com.brilalio.mycompany;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.brilalio.content.IUpdatableManager;
import com.brilalio.content.IUpdatableManagerListener;
import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.content.ui.fragment.ContentDisplayListFragment;
import com.brilalio.mycompany.gallery.GalleryImageView;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedElement;
import com.brilalio.mycompany.model.FeedManager;
import com.brilalio.mycompany.view.FeedViewUtil;

import org.weltalor.download.Download;

public abstract class FeedListFragment<ElementClass extends FeedElement, ManagerClass extends FeedManager<ElementClass>> extends ContentDisplayListFragment<ElementClass, ManagerClass, IContentViewItem<ElementClass>>
implements IUpdatableManagerListener<IUpdatableManager<ElementClass>>,  AdapterView.OnItemClickListener {
	protected ScrollView parentScrollView;
	/**
	 * Both views are null until loadViews finds them in the layout.
	 */
	protected GalleryImageView galleryImageView;

	@Override
	 public int getLayoutResource() {
		 return R.layout.fragment_feed_list;
	 }
	
	protected void configureFromArguments(Bundle arguments) {
		super.configureFromArguments(arguments);
		this.getManager().addListener(this);
		// The download starts as soon as the manager is configured, before views exist.
		this.getManager().beginExtraDataDownload();
	}
	
	@Override
	protected void loadViews(View rootView, Bundle extras) {
		super.loadViews(rootView, extras);
		galleryImageView = (GalleryImageView)rootView.findViewById(R.id.galleryImage);
		parentScrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
	}
	
	@Override
	protected void linkViewsAndControllers(View rootView, Bundle extras) {
		super.linkViewsAndControllers(rootView, extras);
		
		this.getManager().addListener(this);

		FeedViewUtil.SetDescriptorBackgroundColor(parentScrollView, getManager());
		// Taps pass their position to showElement.
		this.listView.setOnItemClickListener(this);
		
		// entre elementos
		this.listView.setDivider(null);
		// Null divider and zero height place rows flush against each other.
		this.listView.setDividerHeight(0);
	}
	
	/**
	 * The listener added with the arguments and the views is removed with the views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.getManager().removeListener(this);
	}
	
	// IUpdatableManagerListener
	
		@Override
		public void onContentManagerStartsUpdate(IUpdatableManager<ElementClass> manager) {
			
		}

		@Override
		public void onContentManagerCompletedMainData(IUpdatableManager<ElementClass> manager) {
			// New main data gets its extra data fetched right away.
			manager.beginExtraDataDownload();
		}

		@Override
		public void onContentManagerFailedMainData(IUpdatableManager<ElementClass> manager) {
			
		}

		@Override
		public void onContentManagerExtraDataStarts(
				IUpdatableManager<ElementClass> manager) {
		}

		@Override
		public void onContentManagerExtraDataDownloadFinished(
				IUpdatableManager<ElementClass> manager,
				Download download) {
		}

		@Override
		public void onContentManagerExtraDataReachedRate(
				IUpdatableManager<ElementClass> manager, float rate) {
		}

		@Override
		public void onContentManagerExtraDataCompleted(
				IUpdatableManager<ElementClass> manager) {
			// The adapter frees memory and then redraws, so rows are rebuilt after extra data
			// arrives.
			listAdapter.freeMemory();
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onContentManagerExtraDataCompletedWithErrors(
				IUpdatableManager<ElementClass> manager) {
			// Errors get the same refresh as a clean completion.
			listAdapter.freeMemory();
			listAdapter.notifyDataSetChanged();
		}
		
		// Auxiliar methods:
		
		protected Company getCompany() {
			// The cast requires the app to run CompanyApplication or a subclass.
			return ((CompanyApplication)getNudgeApplication()).getCompany();
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			showElement(position);
		}
		
		/**
		 * Receives the tapped row's position from onItemClick.
		 */
		protected abstract void showElement(int position);
	
}
