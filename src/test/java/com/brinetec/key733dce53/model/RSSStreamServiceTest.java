/*
 * Checks how RSSStreamService reads an RSS 2.0 feed. read() wraps a channel fragment in a document
 * declaring the content and media namespaces, writes it to a temporary file and parses it with
 * fetchLocalStream. It gives the service a null second argument and an empty third one. The cases
 * are the channel title and item order, entity-escaped descriptions, CDATA content, RFC 822 dates,
 * the choice of picture, joined categories, and null for a malformed, empty or missing file.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: the rules RSSStreamService reads an RSS 2.0 feed by. */
@RunWith(RobolectricTestRunner.class)
public class RSSStreamServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RSSStream read(String channel) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		// The text is ASCII only, so writing it in the platform's default charset gives the same
		// bytes everywhere.
		out.write(("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
				+ " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>" + channel + "</channel></rss>").getBytes());
		out.close();
		// Each read uses a new service, and fetchLocalStream takes a file path.
		return new RSSStreamService(RuntimeEnvironment.getApplication(), null, "").fetchLocalStream(f.getPath());
	}

	@Test
	public void readsChannelTitleAndItemsInOrder() throws Exception {
		// The title inside image must not replace the channel's own title.
		RSSStream s = read("<title>Feed</title><image><title>Logo</title></image>"
				+ "<item><title>One</title><link>http://x/1</link><description>&lt;b&gt;Short&lt;/b&gt;</description>"
				+ "<content:encoded><![CDATA[<p>Long <i>text</i></p>]]></content:encoded></item>"
				+ "<item><title>Two</title></item>");
		assertEquals("Feed", s.title);
		assertEquals(2, s.items.size());
		RSSStream.Item one = s.items.get(0);
		assertEquals("One", one.title);
		assertEquals("http://x/1", one.link);
		// An entity-escaped description comes out unescaped once, as markup.
		assertEquals("<b>Short</b>", one.description);
		// CDATA content is kept verbatim in content_encoded.
		assertEquals("<p>Long <i>text</i></p>", one.content_encoded);
		assertEquals("Two", s.items.get(1).title);
		// A missing description gives empty text, not null.
		assertEquals("", s.items.get(1).description);
	}

	@Test
	public void readsRfc822DatesWithOrWithoutDayNameAndSeconds() throws Exception {
		// The first two dates are the same instant: 06:00 at +0200 is 04:00 GMT. The second has no
		// day name and no seconds. The third cannot be parsed.
		RSSStream s = read("<item><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item>"
				+ "<item><pubDate>10 Jun 2003 06:00 +0200</pubDate></item>"
				+ "<item><pubDate>yesterday</pubDate></item>");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Formatting in GMT keeps the assertion independent of the machine's time zone.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals("2003-06-10 04:00:00", f.format(s.items.get(0).date));
		assertEquals(s.items.get(0).date, s.items.get(1).date);
		// An unparseable pubDate leaves the date null.
		assertNull(s.items.get(2).date);
	}

	@Test
	public void takesPictureFromImageEnclosureOrMedia() throws Exception {
		// The cases: an image enclosure; an audio enclosure passed over for media:thumbnail; a
		// video media:content passed over for the image one; and an item with no picture, which
		// gives empty text.
		RSSStream s = read("<item><enclosure url=\"http://x/a.jpg\" type=\"image/jpeg\"/></item>"
				+ "<item><enclosure url=\"http://x/a.mp3\" type=\"audio/mpeg\"/><media:thumbnail url=\"http://x/t.png\"/></item>"
				+ "<item><media:content url=\"http://x/v.mp4\" medium=\"video\"/><media:content url=\"http://x/m.png\" medium=\"image\"/></item>"
				+ "<item><title>none</title></item>");
		assertEquals("http://x/a.jpg", s.items.get(0).picture);
		assertEquals("http://x/t.png", s.items.get(1).picture);
		assertEquals("http://x/m.png", s.items.get(2).picture);
		assertEquals("", s.items.get(3).picture);
	}

	@Test
	public void joinsItemCategories() throws Exception {
		// The category at channel level is not given to items, and the domain attribute does not
		// change the item's text. An item's categories are joined with ", ".
		RSSStream s = read("<category>Channel</category><item><category>News</category><category domain=\"d\">Sport</category></item>"
				+ "<item/>");
		assertEquals("News, Sport", s.items.get(0).categoriesString());
		assertEquals("", s.items.get(1).categoriesString());
	}

	@Test
	public void malformedOrMissingFeedGivesNull() throws Exception {
		// An item whose title is never closed is malformed XML and gives null.
		assertNull(read("<item><title>Broken</item>"));
		File f = tmp.newFile();
		// An empty file gives null, and so does a path with no file.
		new FileOutputStream(f).close();
		RSSStreamService service = new RSSStreamService(RuntimeEnvironment.getApplication(), null, "");
		assertNull(service.fetchLocalStream(f.getPath()));
		assertNull(service.fetchLocalStream(new File(tmp.getRoot(), "none.xml").getPath()));
	}
}
