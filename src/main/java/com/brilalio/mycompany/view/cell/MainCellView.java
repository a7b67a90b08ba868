/*
 * Base for the grid's cells: configure stores the descriptor, sets the title text and applies the
 * company's cell background and font colour. The periodic animator then asks for a random interval
 * and starts the fade animator. This class never assigns title, so a subclass must do so before
 * configure.
 */
package com.brilalio.mycompany.view.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilalio.animation.PeriodicAnimator;
import com.brilalio.animation.ViewChangeAnimator;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.CellDescriptor;
import com.brilalio.mycompany.model.Company;

import java.util.Random;

import org.weltalor.view.ViewUtils;

/**
 * A cell of the main grid: the feed's title in the company's cell colours. Subclasses show the
 * images and change them each time the periodic animator calls, at a random interval between
 * minAnimationMillis and maxAnimationMillis.
 */
public abstract class MainCellView extends FrameLayout implements PeriodicAnimator.PeriodicallyAnimated,
																  ViewChangeAnimator.Listener {

	/**
	 * Shared by all cells, so their intervals are drawn from one sequence.
	 */
	protected static final Random RANDOM_GEN = new Random();

	protected TextView title;
	protected CellDescriptor descriptor;

	protected final ViewChangeAnimator animator;

	public MainCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animator = new ViewChangeAnimator(this, context, R.anim.fade_out, R.anim.fade_in);
	}

	public void configure(CellDescriptor d) {
		descriptor = d;
		title.setText(d.getTitle());

		Company company = d.getManager().getCompany();
		ViewUtils.SetBackgroundDrawable(this, company.getCellColor().getDrawable());
		title.setTextColor(company.getCellFontColor().getFirstColor());
	}

	protected abstract int minAnimationMillis();

	protected abstract int maxAnimationMillis();

	/**
	 * Does nothing before configure, so a cell that was never configured never animates.
	 */
	@Override
	public void startPeriodicAnimation() {
		// a single image has nothing to change to
		if(descriptor != null && descriptor.getImages().size() > 1) {
			animator.start();
		}
	}

	/**
	 * Picks from min up to, but not including, max: with 3000 and 5000 the interval is 3000 to
	 * 4999. max must exceed min, because nextInt needs a positive bound.
	 */
	@Override
	public long getPeriodicAnimationInterval() {
		return minAnimationMillis() + RANDOM_GEN.nextInt(maxAnimationMillis() - minAnimationMillis());
	}
}
