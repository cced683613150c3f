package com.brinetec.key733dce53.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * An RSS feed as read by RSSStreamService: the channel title and its items.
 */
public class RSSStream {
	// Null when the channel has no title.
	public String title = null;
	/**
	 * Items in the order the feed lists them.
	 */
	public ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * One entry of the feed; picture is "" when the entry has none, date is null when it has none
	 * or it cannot be read.
	 */
	public static class Item {
		/**
		 * Every text field stays "" when the entry lacks that element.
		 */
		public String title = "";
		public String link = "";
		public String description = "";
		/**
		 * The entry's content:encoded element, trimmed.
		 */
		public String content_encoded = "";
		public Date date = null;
		public String picture = "";
		public ArrayList<String> categories = new ArrayList<String>();

		/**
		 * The categories joined with ", ", e.g. "News, Sport"; "" when there are none.
		 */
		public String categoriesString() {
			StringBuilder sb = new StringBuilder();
			for (String category : categories) {
				// The separator goes only between two categories, never before the first.
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(category);
			}
			return sb.toString();
		}
	}
}
