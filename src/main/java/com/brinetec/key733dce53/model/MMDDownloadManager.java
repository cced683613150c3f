package com.brinetec.key733dce53.model;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Keeps the downloads under way (the data source page reads) so that a cascade close can stop them
 * all at once.
 */
public class MMDDownloadManager {
	/**
	 * Every access holds the class lock, since tasks register from one thread and cancel can run
	 * from another.
	 */
	private static final ArrayList<AsyncTask<?, ?, ?>> downloads = new ArrayList<AsyncTask<?, ?, ?>>();

	static synchronized void started(AsyncTask<?, ?, ?> download) {
		downloads.add(download);
	}

	static synchronized void ended(AsyncTask<?, ?, ?> download) {
		downloads.remove(download);
	}

	/**
	 * Stops every download under way; their results are dropped.
	 */
	public static synchronized void cancel() {
		for (AsyncTask<?, ?, ?> download : downloads) {
			// true interrupts a read that is under way. The task then gets onCancelled, and its
			// ended call finds nothing left after the clear.
			download.cancel(true);
		}
		downloads.clear();
	}
}
