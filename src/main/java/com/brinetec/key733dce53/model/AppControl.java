package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppControl {
	
	/**
	 * @return true if the application is allowed to run, false if the application should not be running.
	 */
	public static boolean allowedToRun(Context context){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		boolean blocked = settings.getBoolean("blockedapplication", false);
		return !blocked;
	}
	
	/**
	 * Updates settings in local storage to allow or deny the application to run.
	 * @param allowed true to allow the application to run, false to block it.
	 */
	public static void setAllowedToRun(Context context, boolean allowed){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored inverted, as a "blocked" flag, to match the false default in allowedToRun.
		editor.putBoolean("blockedapplication", !allowed);
		editor.commit();
	}

}
