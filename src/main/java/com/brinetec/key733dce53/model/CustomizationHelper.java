package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDTextView;

/**
 * Paints the configuration's customization (top bar, bottom bar, dock items, main area with its
 * picture and texts, list items, list separators and buttons, with their transparencies) on the
 * views that have those roles, and sizes the top and bottom bars.
 */
public class CustomizationHelper {

	/**
	 * "#RRGGBB" with a transparency from 0 (invisible) to 100 (opaque) gives "#AARRGGBB".
	 */
	public static String custColorWithAlpha(String color, int transparency) {
		// A colour without "#" is accepted as well. The rest is passed on unchecked.
		String rgb = color.startsWith("#") ? color.substring(1) : color;
		// Example: 50 gives round(127.5) = 128, so "#336699" becomes "#80336699". Values outside
		// 0..100 give an alpha outside one byte and a string that parseColor rejects.
		return String.format("#%02X%s", Math.round(transparency * 255 / 100f), rgb);
	}

	/**
	 * Sets the height of a top bar in dp; 0 (or no bar) leaves it as it is.
	 */
	public static void setHeaderHeight(View view, int dp) {
		setHeight(view, dp);
	}

	/**
	 * Sets the height of a bottom bar in dp; 0 (or no bar) leaves it as it is.
	 */
	public static void setFooterHeight(View view, int dp) {
		setHeight(view, dp);
	}

	private static void setHeight(View view, int dp) {
		// No view, or 0 dp, leaves the height as it is.
		if (view == null || dp == 0)
			return;
		int px = Utils.convertDpToPx((Activity) view.getContext(), dp);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view that has no layout params yet gets params that fill the parent's width.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
		lp.height = px;
		view.setLayoutParams(lp);
	}

	/**
	 * Paints the view and the views inside it, each after its role: top bar (stateheader), bottom
	 * bar, dock item, main area (middlebar), list item (selectitemlistitem), button, main area
	 * text (MMDTextView) or list (its separators).
	 */
	public static void applyCustomization(View view) {
		// The configuration is read on every call. Views call this again on each resize, so the
		// drawables are rebuilt every time.
		Configuration.Customization cust = Utils.getApplication(view.getContext()).getConfiguration().customization;
		int id = view.getId();

		// Role ids are tested before view types, so a Button carrying one of these ids gets its
		// role's paint, not the button paint.
		if (id == R.id.stateheader) {
			Configuration.Customization.CustItemTopBar bar = cust.topBar;
			view.setBackgroundDrawable(bar.showBottomBorder ? bordered(gradient(bar), bar.bottomBorderColor, false) : gradient(bar));
			paintTexts(view, bar.textColor, bar.showTextShadow ? bar.textShadowColor : null);
		} else if (id == R.id.bottombar) {
			Configuration.Customization.CustItemBottomBar bar = cust.bottomBar;
			view.setBackgroundDrawable(bar.showTopBorder ? bordered(gradient(bar), bar.topBorderColor, true) : gradient(bar));
		} else if (id == R.id.dockItem) {
			Configuration.Customization.CustItemBottomBar bar = cust.bottomBar;
			view.setBackgroundDrawable(gradient(bar.dockItemStartColor, bar.dockItemStartColorTransparency, bar.dockItemEndColor, bar.dockItemEndColorTransparency));
		} else if (id == R.id.middlebar) {
			Bitmap picture = Utils.getBitmapFromPath((Activity) view.getContext(), cust.mainArea.picture);
			// With no picture only the gradient is set. Otherwise the faded picture lies over the
			// gradient.
			view.setBackgroundDrawable(picture == null ? gradient(cust.mainArea) : new LayerDrawable(new Drawable[] { gradient(cust.mainArea), faded(view, picture, cust.mainArea.pictureTransparency) }));
		} else if (id == R.id.selectitemlistitem) {
			view.setBackgroundDrawable(gradient(cust.selectItem));
			paintTexts(view, cust.selectItem.textColor, null);
		} else if (view instanceof Button) {
			view.setBackgroundDrawable(gradient(cust.buttons));
			paintTexts(view, cust.buttons.textColor, null);
		} else if (view instanceof MMDTextView) {
			paintTexts(view, cust.mainArea.textColor, null);
		} else if (view instanceof ListView) {
			// setDivider resets the divider height to the drawable's own, so the height is set
			// after it. sep.height is taken as pixels.
			Configuration.Customization.CustItemListSeparator sep = cust.listSeparator;
			((ListView) view).setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
					color(sep.startColor, sep.startColorTransparency, Color.TRANSPARENT), color(sep.midColor, sep.midColorTransparency, Color.TRANSPARENT),
					color(sep.endColor, sep.endColorTransparency, Color.TRANSPARENT) }));
			((ListView) view).setDividerHeight(sep.height);
		}

		// Children are painted after their parent, so a child's own role wins. For example, an
		// MMDTextView in the top bar ends with the main-area text colour.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyCustomization(group.getChildAt(i));
			}
		}
	}

	private static Drawable gradient(Configuration.Customization.CustItemGradient item) {
		return gradient(item.startColor, item.startColorTransparency, item.endColor, item.endColorTransparency);
	}

	private static Drawable gradient(String startColor, int startTransparency, String endColor, int endTransparency) {
		// The start colour is at the top and the end colour at the bottom. An unparsable colour
		// becomes transparent.
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				color(startColor, startTransparency, Color.TRANSPARENT), color(endColor, endTransparency, Color.TRANSPARENT) });
	}

	/**
	 * The picture at a transparency from 0 (invisible) to 100 (opaque).
	 */
	private static Drawable faded(View view, Bitmap picture, int transparency) {
		BitmapDrawable drawable = new BitmapDrawable(view.getResources(), picture);
		// Same scale as custColorWithAlpha: 100 gives 255, 50 gives 128 and 0 gives 0.
		drawable.setAlpha(Math.round(transparency * 255 / 100f));
		return drawable;
	}

	/**
	 * The drawable with a one pixel line of the colour along its top or bottom edge.
	 */
	private static Drawable bordered(Drawable drawable, String borderColor, boolean top) {
		// Layer 0 is the full-size border colour, opaque, or black if unparsable. Layer 1 is inset
		// by one pixel, so that line of the colour shows.
		LayerDrawable layers = new LayerDrawable(new Drawable[] { new ColorDrawable(color(borderColor, 100, Color.BLACK)), drawable });
		layers.setLayerInset(1, 0, top ? 1 : 0, 0, top ? 0 : 1);
		return layers;
	}

	private static void paintTexts(View view, String textColor, String shadowColor) {
		// Such a text is skipped even when a parent bar is painted.
		if (view instanceof MMDTextView && !((MMDTextView) view).isCustomizable())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An unparsable colour leaves the current text colour.
			text.setTextColor(color(textColor, 100, text.getCurrentTextColor()));
			// Only the top bar passes a shadow colour. The shadow falls one pixel down with a 1.5
			// radius.
			if (shadowColor != null)
				text.setShadowLayer(1.5f, 0, 1, color(shadowColor, 100, Color.BLACK));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				paintTexts(group.getChildAt(i), textColor, shadowColor);
			}
		}
	}

	/**
	 * An unparsable colour gives the fallback, as elsewhere in the app.
	 */
	private static int color(String color, int transparency, int fallback) {
		try {
			return Color.parseColor(custColorWithAlpha(color, transparency));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
