package com.brinetec.key733dce53.model;

import android.view.View;

/**
 * Paints the configuration's customization on views (work in progress: signatures first).
 */
public class CustomizationHelper {

	public static String custColorWithAlpha(String color, int transparency) {
		return color;
	}

	public static void setHeaderHeight(View view, int dp) {
	}

	public static void setFooterHeight(View view, int dp) {
	}

	public static void applyCustomization(View view) {
	}
}
