/*
 * Builds a free-form screen with a header, a main area, an optional banner ad and a footer with
 * dock, where the main area may wait for a data source. Children are used by position: 0 is the
 * header, 1 the footer and 2, when present, the main content. If a manager with a data source
 * other than null or "null" was set before initLayout, a loading message fills the middle bar
 * until handleDataSourceReceived supplies data; otherwise the main area is built at once.
 * mainAreaInit does its work only once, whichever path reaches it first.
 */
package com.brinetec.key733dce53.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDAdView;
import com.brinetec.key733dce53.controls.MMDDock;
import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.controls.MMDTextView;
import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.Utils;

public class FreeLayoutCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
	
	protected MMDAdView adView = null;
	
	protected DataSourceMng dsm = null;
	
	protected Configuration.FreeLayoutState.Container container;

	DataSourceMng.DataSourceFetch dsFetch;
	
	/**
	 * Kept from initLayout because mainAreaInit may run later, when data arrives.
	 */
	private Bundle savedInstanceState = null;
	
	/**
	 * Created only when data is awaited, and removed from the middle bar by mainAreaInit.
	 */
	private MMDTextView waitingText = null;
	
	private boolean mainAreaInitDone = false;

	public FreeLayoutCT(Context context,
			Configuration.FreeLayoutState.Control control) {
		super(context, control);
		
		container = (Configuration.FreeLayoutState.Container)control;

		dsFetch = new DataSourceMng.DataSourceFetch();
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.ctfreelayout, parent, false);
		Utils.getApplication(context);
		
		MMDLinearLayout flView = (MMDLinearLayout)view;
		
		flView.setBackgroundPicture(((Configuration.FreeLayoutState.FreeLayoutControl)control).backgroundImage);
		
		// Insert index for the banner and footer, placed after the first inflated child. Each view
		// added in front moves it one position further.
		int insertPos = 1;
		
		// Header
		children.get(0).initLayout((ViewGroup) view, savedInstanceState);
		View header = children.get(0).getView();
		Configuration.FreeLayoutState.HeaderControl hc = (Configuration.FreeLayoutState.HeaderControl)container.children.get(0);
		if (hc.visible) {
			flView.addView(header,0);
			insertPos++;		
		}
				
		// The string "null" counts as no data source, the same as a null value. dsm must be set
		// before this call for the loading path to be taken.
		if (dsm != null && dsm.getDataSource() != null && !dsm.getDataSource().equals("null")) {
			waitingText = new MMDTextView(context);
			waitingText.setText(R.string.loadingdata);
			waitingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			waitingText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			LinearLayout middleBar = (LinearLayout)view.findViewById(R.id.middlebar);
			middleBar.addView(waitingText);
		} else {
			// We have no ds, so we assume the control is ready
			mainAreaInit();
		}

		// Banner ads
		if (!Utils.getDeviceId().equals("emulator") && AdsMng.getShowBannerAds(context) && control.state.showads) {
			Activity activity = (Activity) context;
			adView = new MMDAdView(activity, AdSize.BANNER, AdsMng.getBannerAdsActualID(context));					
			flView.addView(adView, insertPos);
			insertPos++;
		}
		
		
		// Footer
		Configuration.FreeLayoutState.FooterControl fc = (Configuration.FreeLayoutState.FooterControl)container.children.get(1);
		// The footer and its dock are created only for a visible footer.
		if (fc.visible) {
			children.get(1).initLayout((ViewGroup) view, savedInstanceState);
			View footer = children.get(1).getView();
			flView.addView(footer, insertPos);
			MMDDock dock = new MMDDock(context, control.state);
			
			LinearLayout bottomBar = (LinearLayout)view.findViewById(R.id.bottombar);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			bottomBar.addView(dock, lp);
		}
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	private void mainAreaInit() {
		
		// Prevents the main area from being built twice, for example when data arrives more than
		// once.
		if (!mainAreaInitDone) {
			if (waitingText != null) {
				LinearLayout middleBar = (LinearLayout)view.findViewById(R.id.middlebar);
				middleBar.removeView(waitingText);
			}
					
			// A container with only a header and footer has no main area, so the middle bar stays
			// empty.
			if (container.children.size()>2) {			
				children.get(2).initLayout((ViewGroup) view, savedInstanceState);
				View main = children.get(2).getView();
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				main.setLayoutParams(lp);
				LinearLayout middleBar = (LinearLayout)view.findViewById(R.id.middlebar);
				middleBar.addView(main);
			}
			
			mainAreaInitDone = true;
		}
	}
	
	
	public void setDataSourceManager(DataSourceMng dsm) {
		this.dsm = dsm;	
	}
	
	/**
	 * Needs setDataSourceManager to have run first.
	 */
	public void readDataSource() {
		dsm.fetchSource(dsFetch, true);
	}
	
	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
		// The first received item becomes this control's data item, or is passed to mergeFromDSI
		// on the item already set. Items after the first are not used here.
		if (dsl != null && dsl.items.size()>0) {		
			if (dsi == null) {
				dsi = dsl.items.get(0);
			} else {
				dsi.mergeFromDSI(dsl.items.get(0));
			}
		}
		// Runs even for a null or empty result, so the loading message is replaced either way.
		mainAreaInit();
	}
	
}
