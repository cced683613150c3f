/*
 * Turns a server response into an on-screen push news item and records which item the user
 * dismissed. handlePushNewsResponse parses the response, remembers its id in the static shownID,
 * and opens PushNewsActivity unless that id matches the one saved in shared preferences.
 * stopShowingNews later saves shownID as that id, so the same item is not shown again.
 */
package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinetec.key733dce53.activities.PushNewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNewsMng {
	static private String shownID = null;
	
	static public void handlePushNewsResponse(String res, Activity activity) {
		GlobalState gs = Utils.getApplication(activity);
        if (gs.getConfiguration().getStateFromId(Configuration.PUSH_NEWS_SCREEN_ID) == null) {
        	Log.w("AppBuilder", "No push news template found in the app. Push news not shown.");
        }
        else {
        	// The response is the literal prefix success followed by JSON, e.g.
        	// success{"status":"show","id":"7",...} is parsed from the '{'; any other prefix is
        	// ignored without a log.
        	if (res.startsWith("success")) {
        		res = res.substring("success".length());
			
        		try {
					JSONObject PushNewsJSON = new JSONObject(res);
					// All four fields must be present; a missing one throws JSONException, which
					// is only printed, so nothing is shown.
					if (PushNewsJSON.getString("status").equals("show")) {
						String id = PushNewsJSON.getString("id");
						String title = PushNewsJSON.getString("title");
						String message = PushNewsJSON.getString("message");
						String url = PushNewsJSON.getString("url");
						
						PushNewsMng.shownID = id;	// kept so that stopShowingNews() can remember it as dismissed
						
						String idDismissed = activity.getSharedPreferences(
				    			Utils.getSharedPrefsKey(activity), Context.MODE_PRIVATE).getString("pushNewsDismissedID", null);
						if (idDismissed!=null && idDismissed.equals(id)) {
							Log.v("AppBuilder", "Skip showing news id "+idDismissed);
						}
						else {
							DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
							dsi.put("id", id);
							dsi.put("title", title);
							dsi.put("message", message);
							dsi.put("url", url);
						
							// The item is handed over through global state; the intent carries
							// only the state id.
							gs.setPushNewsDataSourceItem(dsi);
	
							// Show the push news state
							
							Intent intent = new Intent(activity, PushNewsActivity.class);
							intent.putExtra("stateid", Configuration.PUSH_NEWS_SCREEN_ID);
							activity.startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
	}
	
	static public void stopShowingNews(Context context) {
		// Save the shown push news id as dismissed.
		Log.v("AppBuilder", "Dismissing news id "+PushNewsMng.shownID);
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pushNewsDismissedID", PushNewsMng.shownID);
		editor.commit();
	}
}
