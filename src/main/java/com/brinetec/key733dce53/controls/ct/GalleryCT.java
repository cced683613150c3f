/*
 * Builds a swipeable gallery whose pages are the container's child controls. initLayout inflates
 * the ctgallery layout, finds the custom gallery inside it and gives the gallery an adapter that
 * reads the inherited children list, so each page is a child's own view built when the gallery
 * asks for it. Two arrow images in the same layout step the gallery back and forward. getView
 * returns the whole inflated layout, and it returns null until initLayout has run.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDCustomGallery;
import com.brinetec.key733dce53.model.Configuration;

public class GalleryCT extends ContainerCT {
	protected LinearLayout gallery;
	protected MMDCustomGallery galleryView;
	public GalleryCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}
	
	/**
	 * Maps each gallery position to the child control at the same index in children, and uses the
	 * position itself as the item id.
	 */
	public class GalleryAdapter extends BaseAdapter {
		/**
		 * Kept so that every child built later by getView gets the same saved state that
		 * initLayout received.
		 */
		private Bundle savedInstanceState = null;
		
		public GalleryAdapter(Context c, Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
	    }

	    public int getCount() {
	        return children.size();
	    }

	    public Object getItem(int position) {
	        return children.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Builds the page on every call and does not reuse convertView: the child lays itself out
	     * with the gallery as parent, then its view is stretched and made focusable, including in
	     * touch mode.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ControlCT ct = children.get(position);
			ct.initLayout(parent, savedInstanceState);
			View child = ct.getView();
			// FILL_PARENT on both axes makes each child take up the whole gallery page.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			child.setLayoutParams(lp);
			child.setFocusable(true);
			child.setFocusableInTouchMode(true);
			return child;
	    }
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		gallery = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctgallery, parent, false);

		galleryView = (MMDCustomGallery)gallery.findViewById(R.id.gallery);
		
		// The adapter, control link, background and border all go on the inner gallery view, not
		// on the outer layout that getView returns.
		galleryView.setAdapter(new GalleryAdapter(context, savedInstanceState));
		galleryView.setControl(this);
		galleryView.setBackgroundImage(control.bgImg);
		galleryView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		galleryView.setBorder(control.borderColor, control.borderSize);

		// The left arrow moves the gallery to the previous item.
		ImageView goLeft = (ImageView)gallery.findViewById(R.id.left);
        goLeft.setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
            	System.out.println("onClick");
            	galleryView.movePrevious();
            }
        });
        // The right arrow moves the gallery to the next item.
        ImageView goRight = (ImageView)gallery.findViewById(R.id.right);
        goRight.setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
            	System.out.println("onClick");
            	galleryView.moveNext();
            }
        });
		
	}
	
	public View getView() {
		return gallery;
	}
	
	public void release() {
	}
}
