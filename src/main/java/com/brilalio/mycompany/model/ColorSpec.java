/*
 * Collects colours in order and turns them into a background: a ColorDrawable for one colour, or a
 * vertical GradientDrawable with the first colour at the top for several.
 */
package com.brilalio.mycompany.model;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The colours of one uiColor list: one colour paints plain, several paint a top-to-bottom gradient.
 */
public class ColorSpec {
	protected final List<Integer> colors = new ArrayList<Integer>();

	public void addColor(int color) {
		colors.add(color);
	}

	public int count() {
		return colors.size();
	}

	/**
	 * Throws IndexOutOfBoundsException when no colour was added, and getDrawable reaches it too in
	 * that case.
	 */
	public int getFirstColor() {
		return colors.get(0);
	}

	public Drawable getDrawable() {
		if(colors.size() > 1) {
			int[] gradient = new int[colors.size()];
			for(int i=0; i<gradient.length; i++) {
				gradient[i] = colors.get(i);
			}
			return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
		}
		return new ColorDrawable(getFirstColor());
	}
}
