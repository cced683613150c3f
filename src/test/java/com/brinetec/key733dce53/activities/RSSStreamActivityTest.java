/*
 * Tests the news state backed by an RSS feed: the online fetch, the saved feed used when offline,
 * the error view, the item page and the header icons. Each test sets the default time zone to GMT,
 * so row times and page dates come out the same on any machine, and restores it afterwards. news()
 * boots and launches the app, then taps the dock's News entry, so every test reaches the screen
 * through the app's own navigation. Offline cases set the active network to null.
 */
package com.brinetec.key733dce53.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.model.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the sample's news state (RSS feed of the server stand-in), its rows and item page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RSSStreamActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHost host;
	private TimeZone zone;

	@Before
	public void setUp() {
		// The default zone is saved before it is changed, so tearDown can put it back.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
		// The zone is restored even when the test fails.
		TimeZone.setDefault(zone);
	}

	/** Booted, launched, past the splashes: a tap on the dock's News opens the news state, and its fetch ends. */
	private RSSStreamActivity news() {
		host.boot().launch();
		// The welcome text is emptied right after launch, before the 2600 ms run.
		host.app.getConfiguration().welcome.text = "";
		host.run(2600);
		// getTouchables lists the touchable views. The dock item whose texts include "News" is
		// clicked.
		for (View v : host.top().getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.dockItem && AppHost.texts(v).contains("News")) {
				v.performClick();
			}
		}
		host.pump();
		// Allows 1500 ms of run time for the fetch. The cast assumes the news screen is on top.
		host.run(1500);
		return (RSSStreamActivity) host.top();
	}

	/** The server stand-in with its data but no update nor push news: their screens would come over the list. */
	private void startServer() throws Exception {
		Path data = tmp.newFolder().toPath(), from = new File("stubs/server/data").toPath();
		// Files.walk yields from itself, then each entry, with a directory before its contents.
		// Files.copy of a directory creates an empty one, so every folder exists before its files
		// are copied in. The cast lets the stream's iterator drive the for loop.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			if (!p.startsWith(from.resolve("update")) && !p.endsWith("pushnews.txt")) {
				Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		host.startServer(8765, data.toFile());
	}

	private File savedFeed() {
		// The feed is saved under Utils.getRootFolder().
		return new File(Utils.getRootFolder() + "/key733dce53/RSS/news/feed.xml");
	}

	private String row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Gives a row's texts as one list string, such as "[Jun, 3, ...]".
		return AppHost.texts(list.getAdapter().getView(i, null, list)).toString();
	}

	@Test
	public void onlineFetchListsItemsAndSavesFeed() throws Exception {
		startServer();
		RSSStreamActivity a = news();
		// the progress dialog showed while fetching, and is gone
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		// The feed has 3 items.
		assertEquals(3, ((ListView) a.findViewById(R.id.list)).getCount());
		// A row shows month, day, title, description, time in GMT, then its categories.
		assertEquals("[Jun, 3, Summer sale starts, All products are 20% off this week., - 09:30, Offers, Shop]", row(a, 0));
		assertEquals("[May, 1, Opening hours, We are open from 9:00 to 18:00, Monday to Saturday., - 08:00, Shop]", row(a, 2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.headerimg).getVisibility());
		// The online fetch wrote the feed to savedFeed(), read here as UTF-8.
		assertTrue(new String(Files.readAllBytes(savedFeed().toPath()), "UTF-8").contains("<title>New desk lamp</title>"));
	}

	@Test
	public void offlineShowsSavedFeed() throws Exception {
		// The saved feed is in place before news(), and with no network the screen reads that
		// copy.
		savedFeed().getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/rss/news.xml").toPath(), savedFeed().toPath());
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RSSStreamActivity a = news();
		assertEquals(3, ((ListView) a.findViewById(R.id.list)).getCount());
		assertEquals("[May, 17, New desk lamp, Our LED desk lamp is now in the catalog., - 14:00, Products]", row(a, 1));
	}

	@Test
	public void offlineWithoutSavedFeedShowsErrorViewOnce() {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RSSStreamActivity a = news();
		// A second focus change must not add a second error message, since the middle bar still
		// holds one text.
		a.onWindowFocusChanged(true);
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
		assertEquals("[The requested stream could not be read.]", AppHost.texts(a.findViewById(R.id.middlebar)).toString());
	}

	@Test
	public void failedFetchWithoutSavedFeedShowsErrorView() {
		// No server is started, so the fetch fails.
		RSSStreamActivity a = news();
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
		assertEquals("[The requested stream could not be read.]", AppHost.texts(a.findViewById(R.id.middlebar)).toString());
	}

	@Test
	public void tapOpensItemPageWithLinkAndBackReturns() throws Exception {
		startServer();
		RSSStreamActivity a = news();
		ListView list = (ListView) a.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.pump();
		Activity page = host.top();
		assertTrue(page instanceof RSSStreamPageActivity);
		// Some date formats put a narrow no-break space before AM or PM, so it is replaced with a
		// plain space before comparing.
		assertEquals("[Summer sale starts, June 3, 2024, 9:30 AM, All products are 20% off this week., Open in browser]",
				AppHost.texts(page.getWindow().getDecorView()).toString().replace('\u202f', ' '));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pagepicture).getVisibility());
		page.findViewById(R.id.pagelink).performClick();
		host.pump();
		// The last intent recorded is the link's.
		Intent view = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/news/1", view.getDataString());
		host.back();
		// Back returns to the very same news screen instance.
		assertTrue(host.top() == a);
	}

	@Test
	public void headerIconsBrowseToTheirStates() {
		RSSStreamActivity a = news();
		// The left header icon browses to home and the right one to catalog.
		a.findViewById(R.id.leftimg).performClick();
		host.pump();
		assertEquals("home", host.top().getIntent().getStringExtra("stateid"));
		a.findViewById(R.id.rightimg).performClick();
		host.pump();
		assertEquals("catalog", host.top().getIntent().getStringExtra("stateid"));
	}
}
