/*
 * Stand-in for the app's customised UrlImageViewHelper (com.koushikdutta.urlimageviewhelper); the
 * served 1.0.4 lacks the members the app calls. A small replacement written from the callers.
 */
package com.koushikdutta.urlimageviewhelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.brinetec.key733dce53.model.BitmapHelper;
import com.brinetec.key733dce53.model.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sets a picture downloaded from a URL on an ImageView: shows the loading drawable, downloads off the
 * main thread (cached in the app's folder once the app key is set), then sets the decoded bitmap,
 * square-cropped or with faded edges when asked.
 */
public class UrlImageViewHelper {
	private static String appKey = null;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The URL each view waits for, so a recycled view only takes its latest picture. */
	private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setUrlDrawable(ImageView view, String url, int loadingRes, boolean fading) {
		load(view, url, loadingRes, 0, fading);
	}

	public static void setUrlDrawableForceSquare(ImageView view, String url, int loadingRes, int size, boolean fading) {
		load(view, url, loadingRes, size, fading);
	}

	private static void load(final ImageView view, final String url, int loadingRes, final int squareSizeDp, final boolean fading) {
		view.setImageResource(loadingRes);
		pending.put(view, url);
		final float density = view.getResources().getDisplayMetrics().density;
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = fetch(url);
				if (bitmap != null && squareSizeDp != 0) {
					int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
					Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
					int px = (int) (squareSizeDp * density + 0.5f);
					bitmap = Bitmap.createScaledBitmap(square, px, px, true);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					public void run() {
						if (result == null || !url.equals(pending.get(view))) {
							return;
						}
						pending.remove(view);
						view.setImageBitmap(fading ? BitmapHelper.fadingEdgesBitmap((Activity) view.getContext(), result, 0, 20) : result);
					}
				});
			}
		}).start();
	}

	/** Reads the picture from the cache, or downloads it (and caches it); null on failure. */
	private static Bitmap fetch(String url) {
		File cached = null;
		if (appKey != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cached = new File(Utils.getAppConfigurationFolder(appKey) + "urlimages", Integer.toHexString(url.hashCode()));
			if (cached.exists()) {
				return BitmapFactory.decodeFile(cached.getPath());
			}
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			byte[] data = bytes.toByteArray();
			if (cached != null && (cached.getParentFile().isDirectory() || cached.getParentFile().mkdirs())) {
				FileOutputStream out = new FileOutputStream(cached);
				out.write(data);
				out.close();
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.e("BrineTec", "Failed to fetch picture " + url + ": " + e);
			return null;
		}
	}
}
