package com.brinetec.key733dce53.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.ct.ControlCT;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one data source of the app's server page by page, with the search and sort criteria set on
 * it, off the main thread; the list it builds is handed to its receiver on the main thread.
 */
public class DataSourceMng {

	/**
	 * A "ds://field" keyword, as written in texts, titles, URLs and picture paths.
	 */
	private static final Pattern KEYWORD = Pattern.compile("ds://(\\w+)");

	/**
	 * Sent as the dir parameter: "desc" for descending, "asc" for anything else.
	 */
	public enum SortDirection {
		SORT_ASCENDING,
		SORT_DESCENDING
	}

	/**
	 * Called on the main thread with the manager's own list, which later reads keep appending to.
	 * It is called with null only when no page has been read yet and a read fails.
	 */
	public interface DataSourceReceiver {
		void handleDataSourceReceived(DataSourceList dsl);
	}

	/**
	 * One record of a data source: its fields by name.
	 */
	public static class DataSourceItem implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Field names are as the server's JSON gives them, and every value is kept as a string.
		 */
		private HashMap<String, String> values = new HashMap<String, String>();

		public void put(String field, String value) {
			values.put(field, value);
		}

		/**
		 * Copies every field of the other item into this one; fields of both take the other's value.
		 */
		public void mergeFromDSI(DataSourceItem dsi) {
			values.putAll(dsi.values);
		}

		/**
		 * Value of the field a "ds://field" reference names, or null when the item has no such field.
		 */
		public String getValueFromDSReference(String reference) {
			Matcher m = KEYWORD.matcher(reference);
			if (m.lookingAt()) {
				return values.get(m.group(1));
			}
			return null;
		}

		/**
		 * Replaces each "ds://field" keyword of the text with the field's value ("" when the item has
		 * no such field); a value that is a stored file reference (mmdrst://) becomes its URL.
		 */
		public String replaceTextKeywords(Context context, String text) {
			Matcher m = KEYWORD.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = values.get(m.group(1));
				if (value == null) {
					value = "";
				} else if (value.startsWith("mmdrst://")) {
					value = RemoteStorageMng.getStoredFileURL(context, value);
				}
				// quoteReplacement makes a "$" or "\" in a value appear as written instead of
				// being read as a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}

	/**
	 * The items read so far, and how many the source holds for the current criteria.
	 */
	public static class DataSourceList {
		public ArrayList<DataSourceItem> items = new ArrayList<DataSourceItem>();
		/**
		 * Taken from the "total" of the latest page read.
		 */
		public int totalItems = 0;

		public int itemCount() {
			return items.size();
		}
	}

	/**
	 * What is asked of the server: the page size, the search text and the sort order.
	 */
	public static class DataSourceFetch {
		/**
		 * Also the divisor that turns the items read into a page number, so it must not be 0.
		 */
		public int count = 20;
		public String search = "";
		public String sort = "";
		public SortDirection direction = SortDirection.SORT_ASCENDING;
	}

	private Context context;
	private String dataSource;
	private DataSourceReceiver receiver;
	private DataSourceFetch fetch = new DataSourceFetch();
	private DataSourceList dsl = new DataSourceList();
	private boolean fetching = false;
	private boolean loaded = false;

	public DataSourceMng(Context context, String dataSource, DataSourceReceiver receiver) {
		this.context = context;
		this.dataSource = dataSource;
		this.receiver = receiver;
	}

	/**
	 * The data source item of a control: its own, else the nearest one of its parents, else null.
	 */
	public static DataSourceItem getDataSourceItemForControl(ControlCT ct) {
		while (ct != null) {
			if (ct.dsi != null) {
				return ct.dsi;
			}
			ct = ct.parentCT;
		}
		return null;
	}

	public String getDataSource() {
		return dataSource;
	}

	public boolean isFetching() {
		return fetching;
	}

	/**
	 * True once a page has been read.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	public void setSearchCriteria(String search) {
		fetch.search = search;
	}

	public void setSortCriteria(String sort, SortDirection direction) {
		fetch.sort = sort;
		fetch.direction = direction;
	}

	/**
	 * Reads a page with the given request: the first one when restart is set (the list is then
	 * replaced), else the one after the items already read (they are then appended to).
	 */
	public void fetchSource(DataSourceFetch fetch, boolean restart) {
		// Kept, so that fetchRestart, fetchMore and the criteria setters use this request from now
		// on.
		this.fetch = fetch;
		fetching = true;
		// Pages count from 0. With 40 items read and 20 per page, page 2 (the third) is asked for.
		int page = restart ? 0 : dsl.itemCount() / fetch.count;
		ArrayList<Configuration.Server> servers = Utils.getApplication(context).getConfiguration().serverList;
		String path = buildURLPath(page);
		String[] urls = new String[servers.size()];
		// One URL per configured server, in configuration order, which is the order they are tried
		// in.
		for (int i = 0; i < urls.length; i++) {
			urls[i] = servers.get(i).url + path;
		}
		// Not on the serial executor, which the video and audio playback tasks hold while they play.
		new FetchTask(restart).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/**
	 * Reads again from the first page, with the criteria set since.
	 */
	public void fetchRestart() {
		fetchSource(fetch, true);
	}

	/**
	 * Reads the next page.
	 */
	public void fetchMore() {
		fetchSource(fetch, false);
	}

	private String buildURLPath(int page) {
		String path = "/remoting/getdatasource.php";
		// Text values are URL-encoded as UTF-8. Page, count and direction go as they are.
		path += "?account=" + encode(context.getString(R.string.account));
		path += "&appkey=" + encode(context.getString(R.string.app_key));
		path += "&did=" + encode(Utils.getDeviceId());
		path += "&ds=" + encode(dataSource);
		path += "&page=" + page;
		path += "&count=" + fetch.count;
		path += "&search=" + encode(fetch.search);
		path += "&sort=" + encode(fetch.sort);
		path += "&dir=" + (fetch.direction == SortDirection.SORT_DESCENDING ? "desc" : "asc");
		return path;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform supports.
			return value;
		}
	}

	/**
	 * Asks the servers of the configuration in turn for a page, the first that answers giving it, and
	 * puts the page into the list on the main thread. A fetch that fails leaves the list as it was;
	 * only while nothing has been read is the receiver told (with null), so a screen waiting for its
	 * first data stops waiting.
	 */
	private class FetchTask extends AsyncTask<String, Void, DataSourceList> {
		private boolean restart;

		FetchTask(boolean restart) {
			this.restart = restart;
			// Registered as soon as it is made, so MMDDownloadManager.cancel can stop it even
			// before it runs.
			MMDDownloadManager.started(this);
		}

		@Override
		protected DataSourceList doInBackground(String... urls) {
			// Once the task is cancelled, no further server is asked.
			for (int i = 0; i < urls.length && !isCancelled(); i++) {
				ByteArrayOutputStream answer = Utils.getRemoteUTF8File(urls[i]);
				if (answer != null) {
					// The first server that answers decides: if its answer does not parse, the
					// result is null and the servers after it are not asked.
					return parse(answer.toString());
				}
			}
			return null;
		}

		private DataSourceList parse(String answer) {
			try {
				JSONObject json = new JSONObject(answer);
				DataSourceList page = new DataSourceList();
				// Both "total" and "items" are required; if either is missing, the whole answer is
				// unreadable.
				page.totalItems = json.getInt("total");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					DataSourceItem dsi = new DataSourceItem();
					Iterator<String> fields = item.keys();
					while (fields.hasNext()) {
						String field = fields.next();
						dsi.put(field, item.getString(field));
					}
					page.items.add(dsi);
				}
				return page;
			} catch (JSONException e) {
				Log.e("BrineTec", "Data source " + dataSource + ": unreadable answer", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(DataSourceList page) {
			// Unregistered first, so a cascade close no longer reaches a task that has finished.
			MMDDownloadManager.ended(this);
			fetching = false;
			if (page == null) {
				Log.w("BrineTec", "Data source " + dataSource + " could not be read");
				if (!loaded) {
					receiver.handleDataSourceReceived(null);
				}
				return;
			}
			if (restart) {
				// A new list object: a receiver still holding the old list keeps the old items.
				dsl = new DataSourceList();
			}
			dsl.items.addAll(page.items);
			dsl.totalItems = page.totalItems;
			loaded = true;
			receiver.handleDataSourceReceived(dsl);
		}

		@Override
		protected void onCancelled(DataSourceList page) {
			// A cancelled read tells the receiver nothing and leaves the list as it was.
			MMDDownloadManager.ended(this);
			fetching = false;
		}
	}
}
