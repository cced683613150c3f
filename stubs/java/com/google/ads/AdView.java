/*
 * Stand-in for the old Google AdMob SDK (com.google.ads.AdView), which no registry serves.
 * It loads no ads: it shows a plain grey placeholder bar with the word "Ad".
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Placeholder ad banner: a grey bar of the ad size with the word "Ad".
 */
public class AdView extends TextView {
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec);
		int h = resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}
}
