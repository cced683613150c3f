/*
 * Builds a vertical linear layout for a container control, laying out each child control in order
 * and adding its view with weight, gravity and margins from that child's configuration. The
 * background image, color and border come from the container's own configuration. Its
 * childrenPosition sets where the stacked children sit vertically.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.model.Configuration;

/**
 * Vertical bar control.
 */
public class VBarCT extends ContainerCT {
	
	/** Local container control.*/
	protected Configuration.FreeLayoutState.Container cControl;
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control		configuration of control.
	 */
	public VBarCT(Context context, Configuration.FreeLayoutState.Control control ) {
		super(context, control);
		// Kept as a Container so that childrenPosition can be read in initLayout. The control
		// passed in must be a Container or this cast throws.
		this.cControl = (Configuration.FreeLayoutState.Container)this.control;
	}
	
	/** {@inheritDoc} */
	public void initLayout( ViewGroup parent, Bundle savedInstanceState ) {
		
		this.view = new MMDLinearLayout(context);
		
		MMDLinearLayout vView = (MMDLinearLayout)this.view;
		
		vView.setControl(this);
		
		vView.setBaselineAligned(false);
		vView.setBackgroundImage(this.control.bgImg);
		vView.setBackgroundColor(this.control.bgColor, this.control.bgColorTransparency);
		vView.setBorder(this.control.borderColor, this.control.borderSize);
		
		// A child whose getView returns null is skipped and adds nothing to the column.
		for (int i = 0; i < this.children.size(); i++) {
			this.children.get(i).initLayout((ViewGroup) this.view, savedInstanceState);
			View child = this.children.get(i).getView();

			if (child != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// Weight 0 keeps a child at its wrapped height, while children with weight 1 share
				// the remaining height equally.
				if (this.children.get(i).control.accurateSize)
					lp.weight=0;
				else
					lp.weight=1;
				
				// In a vertical layout this gravity places the child horizontally: 0 is left, 1 is
				// center and any other value is right.
				if (this.children.get(i).control.position==0)
					lp.gravity=Gravity.LEFT;
				else if (this.children.get(i).control.position==1)
					lp.gravity=Gravity.CENTER;
				else
					lp.gravity=Gravity.RIGHT;
	
				lp.setMargins(2, 2, 2, 2);
				child.setLayoutParams(lp);
				vView.addView(child);
			}
		}
		
		vView.setOrientation(LinearLayout.VERTICAL);
		vView.setPadding(1, 1, 1, 1);
		
		
		// The container's childrenPosition maps 0 to top, 1 to center and any other value to
		// bottom.
		if (this.cControl.childrenPosition==0)
			vView.setGravity(Gravity.TOP);
		else if (this.cControl.childrenPosition==1)
			vView.setGravity(Gravity.CENTER);
		else
			vView.setGravity(Gravity.BOTTOM);

	}
	
}
