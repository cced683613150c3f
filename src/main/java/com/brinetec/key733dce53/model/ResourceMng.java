package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.parsers.ConfigParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deploys the files bundled with the application (its assets: welcome picture, icons, sounds...)
 * into the app's configuration folder, where every path of the configuration is read from.
 */
public class ResourceMng {

	/**
	 * While the bundled configuration is in use (no update, or an older one, downloaded) every
	 * bundled file is copied; otherwise only the missing ones, so the files an update brought stay.
	 * An update of the bundled date is the same configuration, with the same files.
	 */
	public static void deployResources(Activity activity) {
		String appkey = activity.getString(R.string.app_key);
		Configuration bundled = new ConfigParser().readConfig(activity.getResources().openRawResource(R.raw.myeappconfig));
		// Compares the in-use configuration's date with the bundled one. If they are equal, the
		// bundled configuration counts as in use and its files are rewritten.
		boolean overwrite = Utils.getApplication(activity).getConfiguration().modificationDate <= bundled.modificationDate;
		try {
			// The framework's own assets (listed with the app's at the top) are not the app's files.
			List<String> systemAssets = Arrays.asList(Resources.getSystem().getAssets().list(""));
			deployFolder(activity.getAssets(), "", new File(Utils.getAppConfigurationFolder(appkey)), overwrite, systemAssets);
		} catch (IOException e) {
			Log.e("BrineTec", "Failed to deploy the bundled resources", e);
		}
	}

	private static void deployFolder(AssetManager assets, String path, File folder, boolean overwrite, List<String> skipped) throws IOException {
		for (String name : assets.list(path)) {
			if (skipped.contains(name))
				continue;
			String assetPath = path.equals("") ? name : path + "/" + name;
			File out = new File(folder, name);
			// list gives entries only for a folder, which is then copied recursively into the
			// folder of the same name.
			if (assets.list(assetPath).length > 0) {
				deployFolder(assets, assetPath, out, overwrite, new ArrayList<String>());
			} else if (overwrite || !out.exists()) {
				// Parent folders are created first, because the output folder may not exist yet.
				out.getParentFile().mkdirs();
				InputStream in = assets.open(assetPath);
				OutputStream os = new FileOutputStream(out);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
				os.close();
				in.close();
			}
		}
	}
}
