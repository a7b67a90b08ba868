/*
 * Paints a view's background from its feed manager's background ColorSpec, plain for one colour
 * and a gradient for several.
 */
package com.brilalio.mycompany.view;

import android.view.View;

import com.brilalio.mycompany.model.FeedManager;

import org.weltalor.view.ViewUtils;

public class FeedViewUtil {

	public static void SetDescriptorBackgroundColor(View view, FeedManager<?> manager) {
		ViewUtils.SetBackgroundDrawable(view, manager.getBackgroundColorSpec().getDrawable());
	}
}
