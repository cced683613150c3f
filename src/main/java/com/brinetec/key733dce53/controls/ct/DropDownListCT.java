/*
 * Shows a configured list of strings as a dropdown spinner and reports the chosen string as the
 * control's form value. initLayout creates the spinner and attaches an inner adapter that reads
 * the values and text styling from the dropdown configuration on each call, so getFormField and
 * the adapter work only after initLayout has run.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDSpinner;
import com.brinetec.key733dce53.model.Configuration;

public class DropDownListCT extends ControlCT {
	
	MMDSpinner sView;
	/**
	 * The control cast to its dropdown configuration, set in initLayout and read by the adapter on
	 * every call.
	 */
	Configuration.FreeLayoutState.DropDownListControl ddlc;

	public DropDownListCT(Context context,
			Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view=new MMDSpinner(context);
		ddlc = (Configuration.FreeLayoutState.DropDownListControl)control;
		sView = (MMDSpinner)view;
		sView.setControl(this);
		sView.setAdapter(new DropDownListAdapter());
	}

	@Override
	public Object getFormField() {
		
		// Returns the string at the selected index, because getItem hands back the raw entry from
		// values.
		return sView.getSelectedItem();
	}
	
	private class DropDownListAdapter implements SpinnerAdapter
	{
		
		@Override
		public int getCount() {
			return ddlc.values.size();
		}

		@Override
		public Object getItem(int index) {
			return ddlc.values.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0, which matches hasStableIds returning false.
			return 0;
		}

		@Override
		public int getItemViewType(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView tv =(TextView)vi.inflate(R.layout.spinnerentry, parent,false);
			tv.setText(ddlc.values.get(position));
			// Color.parseColor throws IllegalArgumentException for a color string it cannot parse,
			// and setTextSize uses its default scaled-pixel unit.
			tv.setTextColor(Color.parseColor(ddlc.color));
			tv.setTextSize(ddlc.size);
			// Bold and italic combine into one style. With neither flag set, the typeface from the
			// inflated layout is kept.
			if (ddlc.bold && ddlc.italic) {
				tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
			} else if (ddlc.bold) {
				tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			} else if (ddlc.italic) {
				tv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			}
			
			return tv;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return  (ddlc.values.size()==0);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Do Nothing			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Do Nothing
		}

		@Override
		public View getDropDownView(int position, View arg1, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView tv =(TextView)vi.inflate(R.layout.spinnerentry, parent,false);
			tv.setText(ddlc.values.get(position));
			// Rows in the open list get only the text and a fixed 10 pixel padding, without the
			// color, size or weight applied to the closed view.
			tv.setPadding(10, 10, 10, 10);
			return tv;
		}
		
	}

}
