package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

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

	/**
	 * Measure spec for one side of a control's view: a size of 0 keeps the parent's spec, else the
	 * size is exact, in percent of the screen's side (capped by the parent spec) or in dp.
	 */
	public static int getControlMeasureSpec(Activity activity, Configuration.FreeLayoutState.Control control, boolean width, int measureSpec) {
		int size = width ? control.width : control.height;
		
		if (size == 0) {
			return measureSpec;	/* Default -> Fill the parent */
		}
		
		if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
			int screenSize = width ? Utils.getScreenWidth(activity) : Utils.getScreenHeight(activity);
			size = View.resolveSize(size * screenSize / 100, measureSpec);
		} else {
			size = Utils.convertDpToPx(activity, size);
		}
		
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}
	
	/**
	 * Draws what a control's view paints under its content: the background picture scaled to cover
	 * the view (keeping its proportions, centred), the background colour, then the border. Any of
	 * them may be null.
	 */
	public static void drawBackground(View view, Canvas canvas, Bitmap picture, Paint bgColorPaint, Paint borderColorPaint) {
		int w = view.getWidth();
		int h = view.getHeight();
		
		if (picture != null) {
			float scale = Math.max((float) w / picture.getWidth(), (float) h / picture.getHeight());
			int sw = (int) (w / scale);
			int sh = (int) (h / scale);
			int left = (picture.getWidth() - sw) / 2;
			int top = (picture.getHeight() - sh) / 2;
			canvas.drawBitmap(picture, new Rect(left, top, left + sw, top + sh), new Rect(0, 0, w, h), null);
		}
		
		if (bgColorPaint != null) {
			canvas.drawRect(new Rect(0, 0, w, h), bgColorPaint);
		}
		
		if (borderColorPaint != null) {
			// Inset by half a dp, as the other views do, so the stroke stays inside the view.
			int oneDpPixel = Utils.convertDpToPx((Activity) view.getContext(), 1f);
			canvas.drawRect(new Rect(oneDpPixel/2, oneDpPixel/2, w - oneDpPixel/2, h - oneDpPixel/2), borderColorPaint);
		}
	}
}
