/*
 * Base activity that runs a company data update and shows a progress dialog while it runs.
 * beginCompanyUpdate asks the Company to update. Finished main data starts extra data downloads:
 * the company's own first, then the feed managers'. While feed manager downloads run, the activity
 * listens to the shared DownloadManager, whose rate drives the dialog and whose completion removes
 * unused bitmap files. Subclasses hear the outcome through onCompanyUpdateFailed or
 * onCompanyUpdateFinished, called after the dialog is closed. The loadFragment field is the state
 * these methods share.
 */
package com.brilalio.mycompany;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brilalio.NudgeActivity;
import com.brilalio.content.AbstractUpdatableManager;
import com.brilalio.content.IUpdatableManager;
import com.brilalio.content.IUpdatableManagerListener;
import com.brilalio.mycompany.model.ColorSpec;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;

import org.weltalor.dialog.LoadDialogFragment;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;

public abstract class AbstractCompanyActivity extends NudgeActivity
implements ICompanyActivity, 
IUpdatableManagerListener<IUpdatableManager<FeedManager<?>>>,
DownloadManager.Listener {
	/**
	 * Null whenever no dialog is up; showLoadDialog builds it lazily, and hideLoadDialog and
	 * onStop reset it.
	 */
	private LoadDialogFragment loadFragment;
	
	protected CompanyApplication getCompanyApplication() {
		return (CompanyApplication)getApplication();
	}

	public Company getCompany() {
		return getCompanyApplication().getCompany();
	}
	
	@Override
	public void beginCompanyUpdate(boolean forceMode) {
		Company company = getCompany();
		// Runs before company.update, so subclasses hear of the start even when no update begins.
		onCompanyUpdateBegins();
		
		// update returns whether an update began; if not, a forced call counts as a failure, while
		// an unforced one is reported as finished at once.
		if(company.update(forceMode)) {
			company.addListener(this);
			showLoadDialog();
			// A rate of 0 keeps the rate display hidden, because setLoadDialogRate shows it only
			// for rates above zero.
			setLoadDialogRate(0f);
		} else {
			hideLoadDialog();
			if(forceMode) {
				onCompanyUpdateFailed();
			} else {
				onCompanyUpdateFinished();
			}
		}
	}
	
	@Override
	public void onStop() { 
		super.onStop();
		// The dialog is closed with the activity, allowing state loss as the activity is stopped,
		// and the reference dropped, so the next showLoadDialog builds a new fragment.
		if(this.loadFragment != null) {
			this.loadFragment.dismissAllowingStateLoss();
		}
		this.loadFragment = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The activity registers as a listener on every resume, whether or not an update is
		// running, and stays one until it is destroyed.
		getCompany().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getCompany().removeListener(this);
	}
	
	protected void customizeLoadDialog(LoadDialogFragment loadFragment) {
		Company company = getCompany();
		// Styling is skipped when the fragment is null or the company's data status is Empty,
		// leaving the dialog's default background.
		if(loadFragment != null && company.getDataStatus() != AbstractUpdatableManager.DataStatus.Empty) {
			ColorSpec headerColor = company.getHeaderColor();
			if(headerColor != null) {
				// With more than one color the spec's own drawable is used; a single color keeps
				// its RGB with alpha 192 of 255, so 0xFF336699 becomes 0xC0336699.
				if(headerColor.count() > 1) {
					this.loadFragment.setBackground(headerColor.getDrawable());
				} else {
					int tmpColor = headerColor.getFirstColor();
					tmpColor = Color.argb(192, Color.red(tmpColor), Color.green(tmpColor), Color.blue(tmpColor));
					this.loadFragment.setBackground(new ColorDrawable(tmpColor));
				}
			}
		}
	}
	
	protected void showLoadDialog() {
		if(this.loadFragment == null) {
			this.loadFragment = LoadDialogFragment.newInstance(LoadDialogFragment.SizeMode.Compact);
			customizeLoadDialog(this.loadFragment);
		}
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		
		this.loadFragment.show(ft, "LOAD_DIALOG");
	}
	
	protected void hideLoadDialog() {
		if(this.loadFragment != null) {
			this.loadFragment.dismiss();
			this.loadFragment = null;
		}
	}
	
	private void setLoadDialogRate(float rate) {
		if(this.loadFragment != null) {
			// For example, 0 hides the rate and sets progress 0, while 0.5 shows it and sets
			// progress 0.5.
			this.loadFragment.setShowsRate(rate > 0.f);
			this.loadFragment.setProgressRate(rate);
		}
	}
	
	// IUpdatableManagerListener
	@Override
	public void onContentManagerStartsUpdate(IUpdatableManager<FeedManager<?>> manager) {
	}

	@Override
	public void onContentManagerCompletedMainData(
			IUpdatableManager<FeedManager<?>> manager) {
		// beginExtraDataDownload reports whether new downloads began; if so, feed managers wait
		// for onContentManagerExtraDataCompleted, otherwise their downloads start now.
		boolean newDownloadsStarted = getCompany().beginExtraDataDownload();
		if(!newDownloadsStarted) {
			getCompany().beginFeedManagersExtraDataDownload();
		}
	}

	@Override
	public void onContentManagerFailedMainData(
			IUpdatableManager<FeedManager<?>> manager) {
		// The dialog always closes. An activity that can go on with earlier data held does so in
		// onCompanyUpdateFailed.
		hideLoadDialog();
		onCompanyUpdateFailed();
	}

	@Override
	public void onContentManagerExtraDataStarts(IUpdatableManager<FeedManager<?>> manager) {
	}

	@Override
	public void onContentManagerExtraDataDownloadFinished(IUpdatableManager<FeedManager<?>> manager,
			Download download) {
	}

	@Override
	public void onContentManagerExtraDataReachedRate(IUpdatableManager<FeedManager<?>> manager, float rate) {
	}

	@Override
	public void onContentManagerExtraDataCompleted(IUpdatableManager<FeedManager<?>> manager) {
		// Both completion callbacks go to the overload below, with parsingErrors false here and
		// true in the error case.
		onContentManagerExtraDataCompleted(manager, false);
	}

	@Override
	public void onContentManagerExtraDataCompletedWithErrors(
			IUpdatableManager<FeedManager<?>> manager) {
		onContentManagerExtraDataCompleted(manager, true);
	}
	
	public void onContentManagerExtraDataCompleted(
			IUpdatableManager<FeedManager<?>> manager, boolean parsingErrors) {
		// other feed managers
		DownloadManager dm = this.getNudgeApplication().getDownloadManager(); 
		// Finished downloads are cleared first; then the activity either waits for the
		// DownloadManager to complete or ends the update here.
		dm.clearFinished(true);
		if(getCompany().beginFeedManagersExtraDataDownload()) {
			dm.addListener(this);
		} else {
			hideLoadDialog();
			onCompanyUpdateFinished();
		}
	}
	
	// DownloadManager.Listener

	@Override
	public void onDownloadManagerCompleted(DownloadManager manager) {
		// This update's downloads are done, so later ones are no longer heard.
		manager.removeListener(this);
		// Unused bitmap files are removed before the dialog closes and the subclass hears of the
		// end.
		getCompany().removeUnusedBitmapFiles();
		hideLoadDialog();
		onCompanyUpdateFinished();
	}

	@Override
	public void onDownloadManagerRate(DownloadManager manager, float rate) {
		// DownloadManager progress goes straight to the dialog.
		setLoadDialogRate(rate);
	}

	@Override
	public void onDownloadStartedInManager(Download download,
			DownloadManager manager) {
	}

	@Override
	public void onDownloadCompletedInManager(Download download,
			DownloadManager manager) {
	}

	@Override
	public void onDownloadFailedInManager(Download download,
			DownloadManager manager) {
	}

	@Override
	public void onDownloadRateInManager(Download download, float rate,
			DownloadManager manager) {
	}
	
	// Abstract methods to be implemented by child classes
	public abstract void onCompanyUpdateBegins();
	/**
	 * Called when a forced update cannot start and when main data fails.
	 */
	public abstract void onCompanyUpdateFailed();
	/**
	 * Called when an unforced update does not start, when no feed manager downloads begin, and
	 * when the DownloadManager completes.
	 */
	public abstract void onCompanyUpdateFinished();
}
