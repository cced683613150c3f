/*
 * Builds an Android TableRow whose cells are the child controls, each laid out into the row before
 * its view is added. Every child is read as a cell container. The first control inside the cell
 * sets the cell's weight and vertical gravity, and the cell's own childrenPosition sets its
 * horizontal gravity.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.brinetec.key733dce53.model.Configuration;

/**
 * Table row control.
 */
public class TableRowCT extends ContainerCT {
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control		configuration of control.
	 */
	public TableRowCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	/** {@inheritDoc} */
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.view = new TableRow(context);
		
		this.view.setPadding(0, 0, 0, 5);
		
		// Children are built in list order, so columns follow the configuration order. A child
		// whose getView returns null is skipped and takes no column.
		for (int i=0; i<this.children.size() ; i++) {
			
			this.children.get(i).initLayout((ViewGroup) this.view, savedInstanceState);
			
			View child = this.children.get(i).getView();

			if (child!=null) {
				TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// Each child's control must be a Container, otherwise this cast throws
				// ClassCastException.
				Configuration.FreeLayoutState.Container cellContainer = (Configuration.FreeLayoutState.Container)this.children.get(i).control;
				
				// An empty cell keeps plain wrap-content params with no weight and default
				// gravity.
				if (cellContainer.children.size()>0) {
					if (cellContainer.children.get(0).accurateSize)
						lp.weight=0;
					else
						lp.weight=1;
					
					if (cellContainer.children.get(0).position==0)
						lp.gravity=Gravity.TOP;
					else if (cellContainer.children.get(0).position==1)
						lp.gravity=Gravity.CENTER_VERTICAL;
					else
						lp.gravity=Gravity.BOTTOM;
		
					
					// Example: a first inner position of 1 with a cell childrenPosition of 2 gives
					// CENTER_VERTICAL|RIGHT.
					if (cellContainer.childrenPosition==0)
						lp.gravity|=Gravity.LEFT;
					else if (cellContainer.childrenPosition==1)
						lp.gravity|=Gravity.CENTER_HORIZONTAL;
					else
						lp.gravity|=Gravity.RIGHT;
				}
				
				child.setLayoutParams(lp);
				((TableRow)this.view).addView(child);
			}
		}
		
		// The final padding is one pixel on every side.
		this.view.setPadding(1, 1, 1, 1);
	}

}
