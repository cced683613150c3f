/*
 * Builds a header bar from the ctheader layout. It shows either a title, with data-source keywords
 * replaced, or a configured header image in place of the title. Optional left and right icons are
 * shown as squares sized from the configured top bar height. Each icon with a configured target
 * browses there through the app's state machine when tapped. Last, the header's own height is set
 * from the same top bar height. The context is cast to Activity when an icon is sized and to
 * StateMachine.ControlCapableState when an icon is tapped.
 */
package com.brinetec.key733dce53.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.Utils;

public class HeaderCT extends ControlCT {
	/**
	 * Set in initLayout; the click listeners read it later.
	 */
	Configuration.FreeLayoutState.HeaderControl hcc;

	public HeaderCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctheader, parent, false);
		hcc = (Configuration.FreeLayoutState.HeaderControl)control;
		TextView title = (TextView)view.findViewById(R.id.headertext);
		// An empty headerimg means a text title is shown.
		if (hcc.headerimg.equals("")) {
			DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
			String modifiedText;
			if (dsi != null) {
				modifiedText = dsi.replaceTextKeywords(context, hcc.title);
			} else {
				modifiedText = hcc.title;
			}
			title.setText(modifiedText);
		} else {
			ImageView headerimg = (ImageView)view.findViewById(R.id.headerimg);
			// GONE makes the title take up no space while the image replaces it.
			title.setVisibility(View.GONE);
			headerimg.setVisibility(View.VISIBLE);
			Utils.setConfigIconToImage(context, hcc.headerimg, headerimg, false);
		}

		final GlobalState gs = Utils.getApplication(context);
		// An empty leftimg means no left icon is shown, and its visibility is left as the layout
		// sets it.
		if (!hcc.leftimg.equals("")) {
			ImageView leftimg = (ImageView)view.findViewById(R.id.leftimg);
			leftimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = leftimg.getLayoutParams();
			// Width and height are both set from the top bar height converted from dp to pixels,
			// so the icon is square and as tall as the bar.
			lp.width = Utils.convertDpToPx((Activity) context, gs.getConfiguration().customization.topBar.height);
			lp.height = lp.width;
			leftimg.setLayoutParams(lp);
			Utils.setConfigIconToImage(context, hcc.leftimg, leftimg, false);
			// The icon only becomes clickable when leftclick is not empty.
			if (!hcc.leftclick.equals("")) {
				leftimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Browses to the configured target with no data-source item, passing the
						// control's state.
						gs.getStateMachine().browse(context, hcc.leftclick, (StateMachine.ControlCapableState)context, null, control.state);
					}
				});
			}
		}
		// The right icon follows the same rules as the left: empty means hidden, its size comes
		// from the bar height, and it is clickable only when rightclick is set.
		if (!hcc.rightimg.equals("")) {
			ImageView rightimg = (ImageView)view.findViewById(R.id.rightimg);
			rightimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = rightimg.getLayoutParams();
			lp.width = Utils.convertDpToPx((Activity) context, gs.getConfiguration().customization.topBar.height);
			lp.height = lp.width;
			rightimg.setLayoutParams(lp);
			Utils.setConfigIconToImage(context, hcc.rightimg, rightimg, false);
			if (!hcc.rightclick.equals("")) {
				rightimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(context, hcc.rightclick, (StateMachine.ControlCapableState)context, null, control.state);
					}
				});
			}
		}		
		
		// The header height comes from the same topBar.height that sized the icons.
		Configuration config = Utils.getApplication(context).getConfiguration();
		CustomizationHelper.setHeaderHeight(view, config.customization.topBar.height);
	}
}
