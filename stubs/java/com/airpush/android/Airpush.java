/*
 * Stand-in for the Airpush ad SDK (com.airpush.android.Airpush), which no registry serves.
 * It shows no ads: it only logs that the service was asked to start.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Airpush ad service: shows no ads.
 */
public class Airpush {

	public Airpush(Context context, String appId, String apiKey, boolean testMode, boolean enableNotificationAds, boolean enableIconAds) {
		Log.v("BrineTec", "Airpush stand-in: no ads shown (app id " + appId + ")");
	}
}
