/*
 * Lays out one row of a dynamic list from the row configuration. With no children it produces an
 * empty TextView; otherwise it builds a linear layout holding only the first child, stretched to
 * fill it. The list adapter sets the data item on the built control after initLayout returns.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.model.Configuration;

public class DynamicListItemCT extends ContainerCT {
	
	protected final Configuration.FreeLayoutState.DynamicListItemControl dliControl;

	public DynamicListItemCT(Context context,
			Configuration.FreeLayoutState.Control control) {
		super(context, control);

		dliControl = (Configuration.FreeLayoutState.DynamicListItemControl)control;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		if (dliControl.children.size()==0) {
			view = new TextView(context);
		}
		else {
			view = new MMDLinearLayout(context);
			((MMDLinearLayout)view).setControl(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// Children beyond the first are not laid out.
			children.get(0).initLayout(((ViewGroup)view), savedInstanceState);
			View child = children.get(0).getView();
			child.setLayoutParams(lp);
			((MMDLinearLayout)view).addView(child);			
		}
	}

	
}
