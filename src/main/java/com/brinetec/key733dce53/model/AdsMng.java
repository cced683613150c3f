/*
 * Reads and writes ad settings in the app's private SharedPreferences. Most getters fall back to
 * the global state's remote info, or to string resources, when no value is stored. updateAdsCycle
 * advances a rotating counter bounded by the ad ratio, and refreshLocalAdsInfo copies the remote
 * ratio into storage so later cycles use it. airpushInit checks getShowAirpushAds before creating
 * the Airpush instance.
 */
package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.airpush.android.Airpush;
import com.brinetec.key733dce53.R;

public class AdsMng {

	/**
	 * Updates the cycle for ads to know which type of ads to show next.
	 */
	public static void updateAdsCycle(Context context){
		GlobalState gs = Utils.getApplication(context);
		
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		int currentIteration = settings.getInt("useradcurrent", 0); 
		// A stored ratio wins over the remote one, which is used only until refreshLocalAdsInfo
		// writes a local value.
		int localUserAdRatio = settings.getInt("useradratio", gs.getRemoteInfo().userAdRatio); // Note : Default value comes from remote settings!
		currentIteration ++;
		// With ratio 3 the counter runs 1, 2, 3, 0, 1..., giving ratio + 1 steps per cycle. With
		// ratio 0 it stays at 0.
		if (currentIteration > localUserAdRatio){
			currentIteration = 0;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("useradcurrent", currentIteration);
		editor.commit();
	}
	
	/**
	 * Updates the locally saved ads info.
	 */
	public static void refreshLocalAdsInfo(Context context){
		GlobalState gs = Utils.getApplication(context);
		
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This overwrites any earlier stored ratio, which becomes the bound for later
		// updateAdsCycle calls.
		editor.putInt("useradratio", gs.getRemoteInfo().userAdRatio);
		editor.commit();
	}
	
	public static String getBannerAdsActualID(Context context){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		GlobalState gs = Utils.getApplication(context);
		String riUserAdsId = gs.getRemoteInfo().userAdsID;
		// An id saved through setBannerAdsActualID takes precedence over the remote id.
		String adId = settings.getString("bannerAdUserId", riUserAdsId);  // Note : Default value comes from remote settings.
		return adId;
	}
	
	public static void setBannerAdsActualID(Context context, String userAdsID){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bannerAdUserId", userAdsID);
		editor.commit();
	}
	
	public static boolean getShowBannerAds(Context context){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		GlobalState gs = Utils.getApplication(context);
		boolean riShowAds = gs.getRemoteInfo().showAds;
		boolean showBannerAds = settings.getBoolean("showBannerAds", riShowAds);  // Note : Default value comes from remote settings.
		return showBannerAds;
	}
	
	public static void setShowBannerAds(Context context, boolean showBannerAds){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showBannerAds", showBannerAds);
		editor.commit();
	}
	
	public static boolean getShowAirpushAds(Context context){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		boolean showAirpushAds = settings.getBoolean("showAirpushAds", (context.getResources().getString(R.string.use_airpush_ads).equals("1"))); 
			// Note : Default value comes from the local string resources
		if (context.getResources().getString(R.string.permanent_airpush_removal).equals("1"))
			showAirpushAds = false;
		return showAirpushAds;
	}
	
	public static void setShowAirpushAds(Context context, boolean showAirpushAds){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showAirpushAds", showAirpushAds);
		editor.commit();
	}
	
	public static boolean getShowLogoInMediaPlayer(Context context){
		// The logo setting mirrors the Airpush setting, including the permanent-removal override.
		return getShowAirpushAds(context);
	}
	
	/**
	 * Initializes the Airpush service that shows advertising to the user, if needed or allowed.
	 */
	public static void airpushInit(Context context){
		if (!getShowAirpushAds(context)){
			Log.v("BrineTec", "airpushInit(): Got a don't show ads from settings. Stopping.");
			return;
		}
		
		try {
			// Only on API level 4 and above
			if (Integer.parseInt(Build.VERSION.SDK) > 3){
				Log.v("BrineTec", "Initializing Airpush");
				// The created instance is not stored anywhere.
				new Airpush(context, context.getString(R.string.airpush_app_id), context.getString(R.string.airpush_api_key), false, true, true);
			}
		} catch (Exception e){
			// Failures are only printed, so the app carries on without Airpush ads.
			e.printStackTrace();
		}
	}
}
