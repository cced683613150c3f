package com.brinetec.key733dce53.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 feed, from its URL in the background or from a copy saved on disk, and hands
 * it to an RSSStreamObserver.
 */
public class RSSStreamService {

	/**
	 * Receives the outcome of backgroundFetchStream, on the main thread.
	 */
	public interface RSSStreamObserver {
		void setStreamContent(RSSStream stream);

		/**
		 * Receives the raw feed text before setStreamContent, so it can be saved and read back
		 * later with fetchLocalStream.
		 */
		void saveStreamBuffer(String rssData);

		void setStreamFetchingError();
	}

	protected Context context;
	protected RSSStreamObserver observer;
	protected String url;

	public RSSStreamService(Context context, RSSStreamObserver observer, String url) {
		this.context = context;
		this.observer = observer;
		this.url = url;
	}

	/**
	 * Fetches and parses the feed off the main thread. On success the observer gets the raw text
	 * (saveStreamBuffer) and then the stream (setStreamContent); when the feed cannot be fetched
	 * or read it gets setStreamFetchingError.
	 */
	public void backgroundFetchStream() {
		// Runs on AsyncTask's default serial executor, so it starts only after the tasks queued
		// there before it have ended.
		new FetchStreamTask().execute();
	}

	/**
	 * Parses a feed saved by saveStreamBuffer; null when it cannot be read.
	 */
	public RSSStream fetchLocalStream(String path) {
		try {
			// saveStreamBuffer wrote the text in the platform default charset, so it is read back
			// with it.
			Reader reader = new InputStreamReader(new FileInputStream(path));
			try {
				return parseStream(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or an unreadable text, ends in null.
			System.err.println(e);
		}
		return null;
	}

	/**
	 * Returns null when the text is not a well-formed feed with a channel.
	 */
	private static RSSStream parseStream(Reader reader) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Needed for the handler to get namespace URIs and local names; without them no
			// element would match.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			StreamParser parser = new StreamParser();

			// Parsed from characters: the text is already decoded, whatever its XML declaration
			// says.
			sp.parse(new InputSource(reader), parser);
			return parser.stream;
		} catch (Exception e) {
			Log.e("BrineTec", "Failed to parse RSS stream: " + e);
		}
		return null;
	}

	class FetchStreamTask extends AsyncTask<Void, Void, RSSStream> {
		/**
		 * Written on the background thread and read in onPostExecute. AsyncTask makes it visible
		 * there.
		 */
		String rssData = null;

		@Override
		protected RSSStream doInBackground(Void... params) {
			ByteArrayOutputStream baos = Utils.getRemoteXMLFile(url);
			// Null when the download failed.
			if (baos == null) {
				return null;
			}
			try {
				// getRemoteXMLFile gives the text encoded as UTF-8.
				rssData = baos.toString("UTF8");
			} catch (Exception e) {
				System.err.println(e);
				return null;
			}
			return parseStream(new StringReader(rssData));
		}

		@Override
		protected void onPostExecute(RSSStream stream) {
			if (stream == null) {
				Log.e("BrineTec", "Failed to fetch RSS stream " + url);
				observer.setStreamFetchingError();
			} else {
				observer.saveStreamBuffer(rssData);
				observer.setStreamContent(stream);
			}
		}
	}

	/**
	 * SAX handler for RSS 2.0: the channel title, and for each item its title, link, description,
	 * content:encoded, pubDate, categories and picture (an image enclosure, media:content or
	 * media:thumbnail, the first one met). Elements are told apart by namespace and local name.
	 */
	static class StreamParser extends DefaultHandler {
		// Define constants for XML tags names
		private final String CHANNEL = "channel";
		private final String ITEM = "item";
		private final String TITLE = "title";
		private final String LINK = "link";
		private final String DESCRIPTION = "description";
		private final String PUBDATE = "pubDate";
		private final String CATEGORY = "category";
		private final String ENCLOSURE = "enclosure";
		// content:encoded, media:content and media:thumbnail
		private final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
		private final String ENCODED = "encoded";
		private final String MEDIA_NS = "http://search.yahoo.com/mrss/";
		private final String CONTENT = "content";
		private final String THUMBNAIL = "thumbnail";

		// Stays null when no channel is found, so the feed counts as unreadable.
		RSSStream stream = null;
		private RSSStream.Item item = null;
		private StringBuffer buffer = new StringBuffer();

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// An element's value is the text since the last start tag, so only elements without
			// children get their whole text.
			buffer = new StringBuffer();

			if (uri.equals("") && localName.equals(CHANNEL)) {
				stream = new RSSStream();
			} else if (uri.equals("") && localName.equals(ITEM) && stream != null) {
				item = new RSSStream.Item();
			} else if (item != null && item.picture.equals("")) {
				String type = attributes.getValue("type");
				// For example "image/jpeg".
				boolean isImage = type != null && type.startsWith("image/");

				if (uri.equals("") && localName.equals(ENCLOSURE) && isImage) {
					item.picture = attributes.getValue("url");
				} else if (uri.equals(MEDIA_NS) && localName.equals(CONTENT) && (isImage || "image".equals(attributes.getValue("medium")))) {
					item.picture = attributes.getValue("url");
				} else if (uri.equals(MEDIA_NS) && localName.equals(THUMBNAIL)) {
					item.picture = attributes.getValue("url");
				}
				// An element without a url attribute leaves the item free to take a later picture.
				if (item.picture == null) {
					item.picture = "";
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			String value = buffer.toString().trim();

			if (item != null) {
				if (uri.equals(CONTENT_NS) && localName.equals(ENCODED)) {
					item.content_encoded = value;
				} else if (uri.equals("")) {
					// Other modules' elements, e.g. media:title, are left out.
					if (localName.equals(ITEM)) {
						// The stream is never null here, since an item is only made while a stream
						// exists.
						stream.items.add(item);
						item = null;
					} else if (localName.equals(TITLE)) {
						item.title = value;
					} else if (localName.equals(LINK)) {
						item.link = value;
					} else if (localName.equals(DESCRIPTION)) {
						item.description = value;
					} else if (localName.equals(PUBDATE)) {
						item.date = parseDate(value);
					} else if (localName.equals(CATEGORY) && value.length() > 0) {
						item.categories.add(value);
					}
				}
			} else if (stream != null && uri.equals("") && localName.equals(TITLE) && stream.title == null) {
				// The first title outside items is the channel's; the one of its image comes after.
				stream.title = value;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// One text can come in several chunks, so they are appended.
			buffer.append(ch, start, length);
		}
	}

	/**
	 * Reads an RFC 822 date, e.g. "Tue, 10 Jun 2003 04:00:00 GMT" or "10 Jun 03 04:00 +0200"
	 * (day name and seconds optional, zone as a name or an offset); null when it cannot be read.
	 */
	private static Date parseDate(String value) {
		// The day name is optional and says nothing the date does not.
		String date = value.replaceFirst("^[A-Za-z]+,\\s*", "");
		// The form with seconds is tried first. "yy" still reads a four-digit year such as 2003 as
		// written, and "z" takes names such as GMT or offsets such as +0200.
		String[] patterns = { "d MMM yy HH:mm:ss z", "d MMM yy HH:mm z" };
		for (String pattern : patterns) {
			try {
				// Locale.US makes English month names parse on any device. A new format each time,
				// because SimpleDateFormat is not thread-safe.
				return new SimpleDateFormat(pattern, Locale.US).parse(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		Log.w("BrineTec", "Unreadable RSS date: " + value);
		return null;
	}
}
