/*
 * Splash screen shown while company content is made ready. It sizes images to 95% of the display,
 * shows a splash picture with optional edge strips, and then onPostResume decides between three
 * paths: wait for a running download, go straight to the main screen, or load local data on a
 * background thread and start an update. The company update callbacks either open the main screen
 * or reveal an error panel whose retry button forces another update. showMainActivity removes this
 * activity as a listener before replacing itself, so no later callbacks reach it.
 */
package com.brilalio.mycompany;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brilalio.content.AbstractUpdatableManager;
import com.brilalio.mycompany.model.Company;

import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.dialog.LoadDialogFragment;
import org.weltalor.download.DownloadManager;

public class InitialLoadActivity extends AbstractCompanyActivity
{
	protected int 			screenWidth, screenHeight;
	protected ViewGroup 	rootView, errorLayout;
	protected ProgressBar	horizontalProgressBar;
	protected Button		tryAgainButton;
	protected ImageView 	background, backgroundFillTop, backgroundFillBottom;

	
	@Override
	protected CompanyApplication getCompanyApplication()
	{
		return (CompanyApplication) getApplication();
	}
	
	@Override
	public Company getCompany()
	{
		return getCompanyApplication().getCompany();
	}
	
	@Override
	public int getLayoutResource() 
	{
		return R.layout.activity_initial_load;
	}
	
	@Override
	protected void onBeforeLoadLayout()
	{
		super.onBeforeLoadLayout();
		
		Display display = getWindowManager().getDefaultDisplay();
        
        // Both bounds are 95% of the display; for example, a 1080x1920 display gives 1026x1824,
        // and the larger value, 1824, becomes the company's maximum image size.
        screenWidth  = (int) (display.getWidth() *0.95f);
        screenHeight = (int) (display.getHeight()*0.95f);

        int maxSize = Math.max(screenWidth, screenHeight);
        getCompany().setMaxImageSize(maxSize);
        
        // This runs before the layout loads, so bitmaps loaded afterwards are scaled to the same
        // bounds.
        this.getBitmapManager().setAutomaticScale(AbstractBitmapManager.ScaleMode.Fast, screenWidth, screenHeight);
	}
	
	@Override
	public void onDestroy()
	{
		// Bitmaps held by the manager are freed before the superclass teardown.
		getBitmapManager().releaseAllBitmaps();
		super.onDestroy();
	}

	@Override
	public void loadViews(Bundle savedInstance)
	{
		super.loadViews(savedInstance);
		rootView = (ViewGroup) findViewById(R.id.root);
		rootView.setBackgroundColor(
				this.getResources().getColor(R.color.load_background));
		
		errorLayout = (ViewGroup) findViewById(R.id.errorLayout);
		// The panel stays hidden until an update fails while no data is held.
		errorLayout.setVisibility(View.GONE);
		
		tryAgainButton = (Button) findViewById(R.id.tryAgainButton);
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginCompanyUpdate(true);
			}
		});
		
		background = (ImageView) findViewById(R.id.background);

		// A company splash is fitted to the view. Without one, the app icon is shown under
		// CENTER_INSIDE, which never enlarges it.
		Drawable d = Company.GetSplashDrawable(this);
		if(d != null) {
			background.setImageDrawable(d);
			background.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			background.setImageResource(R.drawable.app_icon);
			background.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		
		backgroundFillTop = (ImageView) findViewById(R.id.bg_fill_top);
		backgroundFillBottom = (ImageView) findViewById(R.id.bg_fill_bottom);
		boolean scaleSplash = getResources().getBoolean(R.bool.load_splash_fill);
		
		// Edge strips are built only for a bitmap splash and only when the resource flag asks for
		// them. A null splash takes the branch below instead.
		if(scaleSplash && d instanceof BitmapDrawable) 
		{
			BitmapDrawable b = (BitmapDrawable) d;
			Bitmap bmp = b.getBitmap();
			int bw = bmp.getWidth(), bh = bmp.getHeight();
			// Height-to-width ratios are compared. For example, an 800x600 bitmap gives 0.75 and a
			// 1026x1824 screen gives about 1.78, so the bitmap is relatively shorter than the
			// screen and space remains above and below it.
			float bitmaphprop = (float) bh/(float)bw;
			float screenhprop = (float) screenHeight/(float)screenWidth;

			//if screen fits in bitmap no need to scale it
			if(bitmaphprop < screenhprop) 
			{
				// Each array holds exactly two rows of bw pixels, with stride bw. The top two and
				// bottom two rows are copied into two-pixel-high bitmaps for the fill views.
				int[] topPixels = new int[bw * 2];
				int[] bottomPixels = new int[bw * 2];
				bmp.getPixels(topPixels, 0, bw, 0, 0, bw, 2);
				bmp.getPixels(bottomPixels, 0, bw, 0, bh-2, bw, 2);

				Bitmap topBitmap = Bitmap.createBitmap(bw, 2, bmp.getConfig());
				topBitmap.setPixels(topPixels, 0, bw, 0, 0, bw, 2);
				backgroundFillTop.setImageBitmap(topBitmap);
				
				Bitmap bottomBitmap = Bitmap.createBitmap(bw, 2, bmp.getConfig());
				bottomBitmap.setPixels(bottomPixels, 0, bw, 0, 0, bw, 2);
				backgroundFillBottom.setImageBitmap(bottomBitmap);
			}
		}
		else if(d == null)//as no drawable is defined, use default splash
		{
			// This replaces the app icon set earlier with the default splash, and the unused
			// strips are hidden.
			background.setImageResource(R.drawable.splash);
			backgroundFillTop.setVisibility(View.GONE);
			backgroundFillBottom.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPostResume()
	{
		super.onPostResume();
		
	    Company company = getCompany();
	    // If the download is not ready, the load dialog is shown and this activity listens to the
	    // download manager. If data exists and no update is recommended, the main screen opens at
	    // once. Otherwise local data is loaded off the main thread.
	    if(company.getDownloadStatus() != AbstractUpdatableManager.DownloadStatus.Ready)
	    {
	    	showLoadDialog();
        	company.getDownloadManager().addListener(this);
	    } 
	    else if(company.getDataStatus() != AbstractUpdatableManager.DataStatus.Empty &&
				!company.isUpdateRecommended()) 
	    {
	    	showMainActivity();
	    }
	    else 
	    {
	       	AsyncTask<Void, Void, Boolean> loadDataTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return getCompany().loadLocalData();
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					boolean success = result;
					// Loaded local data gives beginCompanyUpdate(false); a failed load, such as a
					// first run with nothing stored, forces the update with true.
					beginCompanyUpdate(!success);
				}
				
			};
			loadDataTask.execute();
	    }
	}
	
	@Override
	public void onCompanyUpdateBegins()
	{
		// A retry hides the error panel again.
		errorLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onCompanyUpdateFinished()
	{
		showMainActivity();
	}
	
	@Override
	public void onCompanyUpdateFailed()
	{
		Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
		// With earlier data held, the app goes on with it.
		if(getCompany().getDataStatus() != AbstractUpdatableManager.DataStatus.Empty)
			showMainActivity();
		else
			errorLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void customizeLoadDialog(LoadDialogFragment d)
	{
		super.customizeLoadDialog(d);
		d.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		d.setDimsBackground(false);
		// The dialog sits at the bottom centre on a half-transparent black background (alpha 128
		// of 255), instead of dimming the splash.
		d.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
	}

	protected void showMainActivity()
	{
		// Listeners are removed before the activity is replaced, so it receives no further
		// download or company callbacks.
		DownloadManager globalDownloadManager = getNudgeApplication().getDownloadManager();
		globalDownloadManager.removeListener(this);
		getCompany().removeListener(this);

		Intent i = new Intent(this, MainCompanyActivity.class);
		// The action bar title resource travels to the main screen as an intent extra.
		i.putExtra("nudge.titleRes", R.string.actionbar_title);
		replaceActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
