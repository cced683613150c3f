/*
 * A table cell has no view of its own: it shows its first child's view, laid out against the
 * cell's parent, or an empty TextView when it has no children.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.key733dce53.model.Configuration;

public class TableCellCT extends ContainerCT {

	public TableCellCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		// Only the first child is used; any others never get a layout.
		if (children.size() == 0) {
			view = new TextView(context);
		} else {		
			children.get(0).initLayout(parent, savedInstanceState);
			view = children.get(0).getView();
		}
	}

}
