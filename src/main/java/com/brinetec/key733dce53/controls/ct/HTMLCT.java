/*
 * Shows configured HTML in a compound web view. On a fresh start it either renders the configured
 * text or loads the configured URL, after the control's data-source item, if there is one, has
 * replaced keywords in it. When a saved bundle is passed in, the web view restores its earlier
 * state instead. onSaveInstanceState writes the web view state into a bundle, and initLayout later
 * receives such a bundle to restore.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key733dce53.controls.MMDCompoundWebView;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;

public class HTMLCT extends ControlCT {
	protected String text = "";
	/**
	 * Stays null until initLayout runs, which is why onSaveInstanceState checks it before saving.
	 */
	MMDCompoundWebView htmlView = null;

	public HTMLCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = new MMDCompoundWebView(context);
		htmlView = (MMDCompoundWebView)view;
		Configuration.FreeLayoutState.HTMLControl tc = (Configuration.FreeLayoutState.HTMLControl)control;
		htmlView.setControl(this);
		htmlView.setUseZoom(false);
		// The inner web view is made transparent so the compound view's own background color shows
		// through.
		htmlView.webView().setBackgroundColor(Color.TRANSPARENT);
		htmlView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		htmlView.setBorder(control.borderColor, control.borderSize);
		DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
		if (savedInstanceState == null) {
			if (tc.url.equals("") || tc.url.equals("http://")) {
				String modifiedText;
				if (dsi != null) {
					modifiedText = dsi.replaceTextKeywords(context, tc.text);
				} else {
					modifiedText = tc.text;
				}
				// Renders the text directly as UTF-8 HTML with no base URL.
				htmlView.webView().loadDataWithBaseURL(null, modifiedText, "text/html", "utf-8", null);
			} else {
				String modifiedText;
				if (dsi != null) {
					modifiedText = dsi.replaceTextKeywords(context, tc.url);
				} else {
					modifiedText = tc.url;
				}
				htmlView.webView().loadUrl(modifiedText);
			}
		} else {
			// Restoring skips keyword replacement and any new load.
			htmlView.webView().restoreState(savedInstanceState);
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (htmlView != null && htmlView.webView() != null) {
			htmlView.webView().saveState(savedInstanceState);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

}
