package com.brinetec.key733dce53.model;

import android.content.Context;

/**
 * Information the app's server sends about this installation (ads, block flag, promotion screen,
 * statistics), filled by parsers.RemoteInfoParser. Until a reply is read it holds the values of
 * "no remote information": no ads, not blocked, no promotion, no statistic (-1).
 */
public class RemoteInfo {
	/**
	 * How many screens go by before the user's own ad shows again
	 */
	public int userAdRatio;
	/**
	 * Banner ad unit id of the user
	 */
	public String userAdsID;
	/**
	 * All false: nothing is shown and the app runs.
	 */
	public boolean showAds;
	public boolean showAirpushAds;
	/**
	 * StateMachine.start sets this while it asks the servers; only a server reply clears it.
	 */
	public boolean blockApplication;
	/**
	 * Shows the promotion screen
	 */
	public boolean showDonate;
	/**
	 * Number of starts between two promotion screens
	 */
	public int payscreenshowratio;
	/**
	 * Seconds the promotion screen stays before it can be closed
	 */
	public int payscreenduration;
	/**
	 * Statistic shown on the promotion screen, -1 when unavailable
	 */
	public int stat;

	/**
	 * Starts with the values of "no remote information" until the server's reply is read.
	 */
	public RemoteInfo(Context context) {
		userAdRatio = 0;
		userAdsID = "";
		showAds = false;
		showAirpushAds = false;
		blockApplication = false;
		showDonate = false;
		payscreenshowratio = 0;
		payscreenduration = 0;
		// -1 rather than 0, because 0 can be a real statistic.
		stat = -1;
	}
}
