/*
 * Places the container's children in one linear layout that also carries the control's background
 * image, color and border. Each child is laid out with the new layout as its parent. Its view is
 * then added with wrap-content size, 2-pixel margins, a weight and a gravity read from the child's
 * own configuration. Children whose getView returns null are skipped. The layout's own gravity
 * places the group at the left, in the center or at the right.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.model.Configuration;

public class HBarCT extends ContainerCT {
	/**
	 * The same configuration object as control, cast once so that childrenPosition can be read;
	 * construction throws ClassCastException for any other control type.
	 */
	protected final Configuration.FreeLayoutState.HBarControl hbarControl;
	protected MMDLinearLayout llview;

	public HBarCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		hbarControl = (Configuration.FreeLayoutState.HBarControl)control;
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		// view and llview refer to the same layout object.
		view = new MMDLinearLayout(context);
		llview = (MMDLinearLayout)view;
		llview.setControl(this);
        llview.setBackgroundImage(control.bgImg);
		llview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		llview.setBorder(control.borderColor, control.borderSize);
		LinearLayout hbar = (LinearLayout)view;
		// Turning baseline alignment off keeps mixed children from being shifted to line up their
		// text baselines.
		hbar.setBaselineAligned(false);
		for (int i=0; i<children.size(); i++) {
			children.get(i).initLayout((ViewGroup)view, savedInstanceState);
			View child = children.get(i).getView();
			if (child != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// accurateSize children keep their wrapped size with weight 0, and the others get
				// weight 1 and split the spare space equally. For example, with two weighted
				// children and one accurate child, the two weighted children each take half of the
				// leftover space.
				if (children.get(i).control.accurateSize) {
					lp.weight = 0;
				} else {
					lp.weight = 1;
				}
				// A position of 0 means top, 1 means center, and any other value means bottom.
				if (children.get(i).control.position == 0) {
					lp.gravity = Gravity.TOP;
				} else if (children.get(i).control.position == 1) {
					lp.gravity = Gravity.CENTER;
				} else {
					lp.gravity = Gravity.BOTTOM;					
				}
				lp.setMargins(2, 2, 2, 2);
				child.setLayoutParams(lp);
				hbar.addView(child);
			}
		}
		hbar.setPadding(1, 1, 1, 1);
		// A childrenPosition of 0 means left, 1 means center, and any other value means right.
		if (hbarControl.childrenPosition == 0) {
			hbar.setGravity(Gravity.LEFT);
		} else if (hbarControl.childrenPosition == 1) {			
			hbar.setGravity(Gravity.CENTER);
		} else {
			hbar.setGravity(Gravity.RIGHT);
		}
	}
}
