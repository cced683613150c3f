package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

public class ControlHelper {
	/**
	 * The transparency is merged into the color string before parsing. Any value Color.parseColor
	 * rejects falls back to opaque black, so the method always returns a usable fill paint.
	 */
	public static Paint getBackgroundColorPaint(String color, int transparency) {
		Paint paint = new Paint();
		try {
			String s = CustomizationHelper.custColorWithAlpha(color, transparency);
			paint.setColor(Color.parseColor(s));
		} catch(IllegalArgumentException e) {
			paint.setColor(Color.BLACK);
		}
		paint.setDither(false);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	/**
	 * Returns null when the border size is 0, and callers must skip drawing in that case. Unlike
	 * the background paint, no transparency is applied here, and an unparsable color falls back to
	 * black.
	 */
	public static Paint getBorderColorPaint(Context context, String color, int borderSizeInDp) {
		Paint paint = null;
		
		if(borderSizeInDp != 0) {
			paint = new Paint();
			
			try {
				paint.setColor(Color.parseColor(color));
			} catch(IllegalArgumentException e) {
				paint.setColor(Color.BLACK);
			}
			
			// The context must be an Activity, otherwise this cast throws ClassCastException. The
			// stroke width is the dp size converted to pixels for the current screen.
			paint.setStrokeWidth(Utils.convertDpToPx((Activity)context, borderSizeInDp));
			paint.setDither(false);
			paint.setStyle(Paint.Style.STROKE);
		}
		
		return paint;
	}
}
