/*
 * Inflates the footer bar and sets its height by passing the configured bottom bar height to
 * CustomizationHelper.setHeaderHeight.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.Utils;

public class FooterCT extends ControlCT {
	
	public FooterCT(Context context,
			Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.ctfooter, parent,false);

		// The configuration comes from the global application state, and the height is applied to
		// the inflated view before the caller attaches it.
		Configuration config = Utils.getApplication(context).getConfiguration();
		CustomizationHelper.setHeaderHeight(view, config.customization.bottomBar.height);
	}

}
