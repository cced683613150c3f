package com.brinetec.key733dce53.model;

import android.content.Context;

import com.brinetec.key733dce53.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Turns a reference to a file stored on the app's server ("mmdrst://name") into the URL it is read
 * from.
 */
public class RemoteStorageMng {

	/**
	 * URL of the stored file on the configuration's first server, or null when it names no server.
	 */
	public static String getStoredFileURL(Context context, String reference) {
		ArrayList<Configuration.Server> servers = Utils.getApplication(context).getConfiguration().serverList;
		// If no server is configured, there is no URL to give.
		if (servers.size() == 0) {
			return null;
		}
		String name = reference.substring("mmdrst://".length());
		try {
			// For example "my photo.png" becomes "my+photo.png".
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return servers.get(0).url + "/remoting/getstoredfile.php?account=" + context.getString(R.string.account)
				+ "&appkey=" + context.getString(R.string.app_key) + "&f=" + name;
	}
}
