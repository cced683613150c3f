/*
 * Does the same child layout as the bar container, but inside a scroll view inflated from the
 * cthscroll layout. The scroll view takes the control link, background color and border. The
 * children go into its inner layout with the id container, each with wrap-content size, 2-pixel
 * margins, a weight and a gravity from its own configuration. Children with a null view are
 * skipped, and the inner layout's gravity places the group left, centered or right.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDHorizontalScrollView;
import com.brinetec.key733dce53.model.Configuration;

public class HScrollCT extends ContainerCT {
	/**
	 * The configuration cast to a container, so that childrenPosition can be read.
	 */
	protected Configuration.FreeLayoutState.Container cControl;

	public HScrollCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		cControl = (Configuration.FreeLayoutState.Container)control;
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cthscroll, parent, false);
		
		MMDHorizontalScrollView hsView = (MMDHorizontalScrollView)view;
		hsView.setControl(this);
		hsView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		hsView.setBorder(control.borderColor, control.borderSize);
		// This inner layout holds the children; the scroll view itself only wraps it.
		LinearLayout hbar = (LinearLayout)view.findViewById(R.id.container);
		
		hbar.setBaselineAligned(false);
		for (int i=0; i<children.size(); i++) {
			// Children are laid out against the outer scroll view as parent, even though they are
			// added to the inner layout.
			children.get(i).initLayout((ViewGroup)view, savedInstanceState);
			View child = children.get(i).getView();
			if (child != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Weight 0 keeps an accurateSize child at its wrapped size, and weight 1 lets the
				// other children share the spare space.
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
		// The padding goes on the scroll view, while the gravity below goes on the inner layout.
		hsView.setPadding(1, 1, 1, 1);
		// A childrenPosition of 0 means left, 1 means center, and any other value means right.
		if (cControl.childrenPosition == 0) {
			hbar.setGravity(Gravity.LEFT);
		} else if (cControl.childrenPosition == 1) {			
			hbar.setGravity(Gravity.CENTER);
		} else {
			hbar.setGravity(Gravity.RIGHT);
		}
	}
}
