package com.brinetec.key733dce53.model;

import android.content.Context;

/**
 * Login information the app keeps in its preferences, by field id.
 */
public class LoginMng {

	/**
	 * The value stored for that field id, or "" when none is.
	 */
	public static String getStoredInformation(Context context, String id) {
		// Kept under "login_" + id in the app's private preferences file named by
		// getSharedPrefsKey.
		return context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE).getString("login_" + id, "");
	}
}
