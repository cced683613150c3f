/*
 * Builds a table from the cttable layout, styled with the control's background image, color and
 * border. Each child is laid out with the table as parent and added as a row with a weight from
 * its configuration.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDTableLayout;
import com.brinetec.key733dce53.model.Configuration;

public class TableCT extends ContainerCT {

	public TableCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cttable, parent, false);
		((MMDTableLayout)view).setControl(this);
        ((MMDTableLayout)view).setBackgroundImage(control.bgImg);
		((MMDTableLayout)view).setBackgroundColor(control.bgColor, control.bgColorTransparency);
		((MMDTableLayout)view).setBorder(control.borderColor, control.borderSize);
		// Children whose getView returns null are skipped.
		for (int i=0; i<children.size(); i++) {
			children.get(i).initLayout((ViewGroup)view, savedInstanceState);
			View child = children.get(i).getView();
			if (child != null) {
				TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Weight 0 keeps an accurateSize row at its wrapped size. Rows with weight 1 split
				// the spare space equally, so two such rows each get half.
				if (children.get(i).control.accurateSize) {
					lp.weight = 0;
				} else {
					lp.weight = 1;
				}
				
				child.setLayoutParams(lp);
				((TableLayout)view).addView(child);
			}
		}
		// Adds 1 pixel of padding around all rows together.
		view.setPadding(1, 1, 1, 1);
	}
}
