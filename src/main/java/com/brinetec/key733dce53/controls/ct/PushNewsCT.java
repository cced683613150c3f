/*
 * Shows a pushed news screen inflated from ctpushnews. The first child control fills the middle
 * bar, and hide and delete buttons are wired up. Both buttons finish the host activity, and delete
 * first calls PushNewsMng.stopShowingNews. The context is cast to Activity when a button is
 * pressed.
 */
package com.brinetec.key733dce53.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.PushNewsMng;

public class PushNewsCT extends ContainerCT {
	/**
	 * The configuration cast to a container. Its children list decides whether a child is shown at
	 * all.
	 */
	protected Configuration.FreeLayoutState.Container container;
	
	public PushNewsCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		container = (Configuration.FreeLayoutState.Container)control;

	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctpushnews, parent, false);

		// Only the first child is laid out and shown; any other children are not added.
		if (container.children.size() > 0) {
			children.get(0).initLayout((ViewGroup)view, savedInstanceState);
			View main = children.get(0).getView();
			// FILL_PARENT on both axes makes the child fill the middle bar.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			main.setLayoutParams(lp);
			((LinearLayout)view.findViewById(R.id.middlebar)).addView(main);
		}
		
		// Hide only closes the screen and leaves the news state unchanged.
		Button hideButton = (Button)view.findViewById(R.id.hidebutton);
		hideButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	((Activity)context).finish();
        	}});		
		
		// Delete calls stopShowingNews before closing, so that call runs while the activity is
		// still open.
		Button deleteButton = (Button)view.findViewById(R.id.deletebutton);
		deleteButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {		
            	PushNewsMng.stopShowingNews(context);
            	((Activity)context).finish();
        	}});		
		}

	@Override
	public void release() {
	}
}
