/*
 * Inflates a button showing the configured text and, when the control has an onselect target,
 * navigates to it on tap. The click handler stores this control's data source item in the
 * application's global state and then asks the state machine to browse to onselect, passing the
 * hosting context as a StateMachine.ControlCapableState.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDButton;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.Utils;

public class ButtonCT extends ControlCT {

	public ButtonCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}
	
	@Override
	public void initLayout(ViewGroup root, Bundle savedInstanceState){
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctbutton, root, false);
		Configuration.FreeLayoutState.ButtonControl bc = (Configuration.FreeLayoutState.ButtonControl)control;
		final MMDButton button = (MMDButton)view;
		
		button.setControl(this);
		
		button.setText(bc.text);
		button.setPadding(5, 5, 5, 5);
		// With an empty onselect, no click listener is set, so taps do nothing.
		if(!control.onselect.equals("")){
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					GlobalState gs = Utils.getApplication(context);
					// Looked up at click time rather than at layout, so the item current at the
					// moment of the tap is used.
					DataSourceMng.DataSourceItem localDSI = DataSourceMng.getDataSourceItemForControl(ButtonCT.this);
					gs.setDataSourceItem(localDSI);
					StateMachine sm = gs.getStateMachine();
					sm.browse(context, control.onselect, (StateMachine.ControlCapableState) context, localDSI, control.state);
				}
			});
		}
	}
}
