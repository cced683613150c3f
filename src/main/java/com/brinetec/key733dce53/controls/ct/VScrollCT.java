/*
 * Inflates a vertically scrolling view for a container control and fills its inner linear layout
 * with the child controls' views in order. Each child gets weight, gravity and margins from its
 * own configuration. The container's background, border and childrenPosition style the scroll view
 * and its inner bar.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDScrollView;
import com.brinetec.key733dce53.model.Configuration;

/**
 * Vertical scroll control.
 */
public class VScrollCT extends ContainerCT {
	
	/** Local container control.*/
	protected Configuration.FreeLayoutState.Container cControl;
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control		configuration of control.
	 */
	public VScrollCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		// The control passed in must be a Container for this cast to succeed.
		this.cControl = (Configuration.FreeLayoutState.Container)this.control;
	}
	
	/** {@inheritDoc} */
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = inflater.inflate(R.layout.ctvscroll,
        	parent, false);
        
        MMDScrollView vsView = (MMDScrollView)this.view; 
        vsView.setControl(this);
        
        vsView.setBackgroundColor(this.control.bgColor, this.control.bgColorTransparency);
        vsView.setBorder(this.control.borderColor, this.control.borderSize);
        
        // Child views go into this inner layout from the inflated resource, not straight into the
        // scroll view.
        LinearLayout vbar = (LinearLayout)this.view.findViewById(R.id.container);
        
        vbar.setBaselineAligned(false);
		
		for (int i = 0; i < this.children.size(); i++) {
			// Children are initialized with the scroll view as their parent, although their views
			// are added to the inner layout below.
			this.children.get(i).initLayout((ViewGroup) this.view, savedInstanceState);
			View child = this.children.get(i).getView();

			if (child != null) {
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// Weight 0 keeps a child at its wrapped height. Children with weight 1 share any
				// leftover height equally.
				if (this.children.get(i).control.accurateSize)
					lp.weight=0;
				else
					lp.weight=1;
					
				// Sets horizontal placement within the inner column: 0 is left, 1 is center and
				// any other value is right.
				if (this.children.get(i).control.position==0)
					lp.gravity=Gravity.LEFT;
				else if (this.children.get(i).control.position==1)
					lp.gravity=Gravity.CENTER;
				else
					lp.gravity=Gravity.RIGHT;
	
				lp.setMargins(2, 2, 2, 2);
				child.setLayoutParams(lp);
				vbar.addView(child);
			}
		}
		
		vsView.setPadding(1, 1, 1, 1);
		
		// Gravity is set on the inner layout and places the block of children at top, center or
		// bottom for 0, 1 or any other value.
		if (this.cControl.childrenPosition==0)
			vbar.setGravity(Gravity.TOP);
		else if (this.cControl.childrenPosition==1)
			vbar.setGravity(Gravity.CENTER);
		else
			vbar.setGravity(Gravity.BOTTOM);

	}
	
}
