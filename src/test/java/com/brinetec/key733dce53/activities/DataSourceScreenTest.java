/*
 * Drives PushNewsActivity through AppHost for screens backed by a data source, opening each state
 * by its "stateid" extra and waiting on asynchronous fetches with a polling loop rather than one
 * fixed delay. Most tests start the host's HTTP server. The paging test appends rows to a copy of
 * stubs/server/data and serves that copy on port 8765. The last test listens on port 8765 itself,
 * so it decides when the reply is sent. JUnit makes a new instance for each test, so every test
 * has its own AppHost, closed after it.
 */
package com.brinetec.key733dce53.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDImageView;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.model.DataSourceMng;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens on a data source of the sample configuration, read from the server stand-in: the profile
 * (a free layout), the catalog (a dynamic list) and the product a catalog row opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DataSourceScreenTest {
	private AppHost host = new AppHost();

	@After
	public void close() {
		// Runs after every test, failed ones included, so the host is released even when an
		// assertion throws.
		host.close();
	}

	private Activity show(String stateId) {
		// The state id goes in the "stateid" extra. The null and -1 arguments are passed to
		// host.open as they stand.
		return host.open(new Intent(host.app, PushNewsActivity.class).putExtra("stateid", stateId), null, -1);
	}

	private void runUntil(BooleanSupplier done) {
		// Polls at most 100 times with host.run(50) between checks, so a wait lasts up to about
		// 5000 ms of run time. If the condition is still false, the loop just ends and the
		// assertion that follows reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			host.run(50);
		}
	}

	private static List<String> texts(Activity screen) {
		// Starts from the decor view so the texts of the whole window are collected.
		return AppHost.texts(screen.getWindow().getDecorView());
	}

	private static <T extends View> T find(View view, Class<T> cls) {
		// Depth-first search: the view itself is checked before its children, and children are
		// checked in index order, so the first match in layout order wins. It returns null when
		// nothing matches.
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private ListAdapter catalog(final Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.dynlist);
		// Waits until the adapter has more than one row. getAdapter() must already be set when the
		// screen opens, or the lambda throws.
		runUntil(() -> list.getAdapter().getCount() > 1);
		return list.getAdapter();
	}

	@Test
	public void profileShowsItsItem() throws Exception {
		host.startServer();
		final Activity profile = show("profile");

		// Waits on one field, then asserts the others. The loading text must be gone once the data
		// is shown.
		runUntil(() -> texts(profile).contains("City: Lisbon"));
		assertTrue(texts(profile).contains("Alex Sample"));
		assertTrue(texts(profile).contains("E-mail: alex@example.com"));
		assertFalse(texts(profile).contains("Loading data…"));

		// ds://photo is mmdrst://photo.png: the picture is downloaded from the stored files.
		final ImageView photo = find(profile.getWindow().getDecorView(), MMDImageView.class);
		// A width of 96 tells the downloaded picture apart from whatever drawable shows before it
		// arrives. The instanceof check comes first so getBitmap() is only called on a
		// BitmapDrawable.
		runUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96);
		assertEquals(96, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// A button with onselect browses with its data source item.
		find(profile.getWindow().getDecorView(), android.widget.Button.class).performClick();
		// pump lets the work posted by the click run before the data source item and the recorded
		// intents are checked.
		host.pump();
		assertEquals("Alex Sample", host.app.getDataSourceItem().getValueFromDSReference("ds://name"));
		// The first intent recorded in host.external carries the mailto address.
		assertEquals("mailto:contact@example.com", host.external.get(0).getData().toString());
	}

	@Test
	public void pictureFromAnHttpsAddressIsLoaded() {
		DataSourceMng.DataSourceItem item = new DataSourceMng.DataSourceItem();
		// No server is started, so the download can't finish and the loading drawable is still
		// shown when checked.
		item.put("picture", "https://api.appbuilder.example:8765/files/product1.png");
		host.app.setDataSourceItem(item);
		// The loading picture shows while it downloads.
		assertEquals(R.drawable.loading, shadowOf(find(show("product").getWindow().getDecorView(), MMDImageView.class).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void catalogRowOpensProductWithItsItem() throws Exception {
		host.startServer();
		Activity screen = show("catalog");
		ListView list = (ListView) screen.findViewById(R.id.dynlist);
		// catalog() waits for the rows. The server data gives 5 rows.
		assertEquals(5, catalog(screen).getCount());
		assertTrue(texts(screen).contains("Blue mug"));
		assertTrue(texts(screen).contains("8.50 EUR"));

		// The click passes row 0's view with position 0 and id 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.pump();
		Activity product = host.top();
		assertEquals("product", product.getIntent().getStringExtra("stateid"));
		List<String> texts = texts(product);
		// The product's name is the first text on its screen.
		assertEquals("Blue mug", texts.get(0));
		assertTrue(texts.contains("Price: 8.50 EUR"));
		assertTrue(texts.contains("A large ceramic mug."));
	}

	@Test
	public void lastRowLoadsTheNextPage() throws Exception {
		// Works on a temporary copy so the rows appended below leave the shared data files
		// unchanged.
		File data = Files.createTempDirectory("data").toFile();
		copy(new File("stubs/server/data"), data);
		// The FileWriter opens in append mode, so 20 tab-separated rows are added after the 5
		// already there, making 25 items.
		FileWriter catalog = new FileWriter(new File(data, "ds/catalog.tsv"), true);
		for (int i = 1; i <= 20; i++) {
			catalog.write("Item " + i + "\t" + i + "\tmmdrst://product1.png\tMore.\n");
		}
		catalog.close();
		host.startServer(8765, data);

		Activity screen = show("catalog");
		ListView list = (ListView) screen.findViewById(R.id.dynlist);
		// A page of 20 of the 25 items, and the row that loads the rest.
		assertEquals(21, catalog(screen).getCount());
		// Building the view for position 20, the extra row, is what starts the fetch of the next
		// page.
		list.getAdapter().getView(20, null, list);
		runUntil(() -> list.getAdapter().getCount() == 25);
		assertEquals(25, list.getAdapter().getCount());
		// The 5 original rows come first and the appended rows follow in file order, so position
		// 24, the last of 25, is "Item 20".
		assertEquals("Item 20", ((DataSourceMng.DataSourceItem) list.getAdapter().getItem(24)).getValueFromDSReference("ds://name"));
	}

	/**
	 * Copies a directory tree recursively, replacing existing files. from must be a directory,
	 * since listFiles() returns null otherwise and the loop would throw.
	 */
	static void copy(File from, File to) throws Exception {
		for (File f : from.listFiles()) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				target.mkdirs();
				copy(f, target);
			} else {
				Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void searchAndSortFetchAgainAndAFailureKeepsTheList() throws Exception {
		host.startServer();
		Activity screen = show("catalog");
		final ListView list = (ListView) screen.findViewById(R.id.dynlist);
		catalog(screen);

		// "blue" is in a name and in a description.
		((EditText) screen.findViewById(R.id.searchText)).setText("blue");
		screen.findViewById(R.id.searchButton).performClick();
		// Two items match "blue".
		runUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());

		// Sort dialog: price, descending.
		screen.findViewById(R.id.sortbutton).performClick();
		ListView sorts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// The view for row 1 is built only so that its buttondesc button can be clicked.
		sorts.getAdapter().getView(1, null, sorts).findViewById(R.id.buttondesc).performClick();
		// Waits until the lamp, the dearer item, comes first.
		runUntil(() -> "Desk lamp".equals(name(list, 0)));
		assertEquals("Desk lamp", name(list, 0));
		assertEquals("Blue mug", name(list, 1));

		// With the server gone the list stays as it was.
		host.server.stop();
		// host.server is set to null as well, so the host no longer holds the stopped server.
		host.server = null;
		((EditText) screen.findViewById(R.id.searchText)).setText("");
		screen.findViewById(R.id.searchButton).performClick();
		// Gives the failing fetch 1000 ms of run time to end before the list is checked.
		host.run(1000);
		assertEquals(2, list.getAdapter().getCount());
		// The failure neither empties the list nor closes the screen.
		assertFalse(screen.isFinishing());
	}

	private static String name(ListView list, int position) {
		return ((DataSourceMng.DataSourceItem) list.getAdapter().getItem(position)).getValueFromDSReference("ds://name");
	}

	@Test
	public void loadingTextUntilDataAndCascadeCloseCancelsTheDownload() throws Exception {
		// A server that answers only once the screen has closed.
		final ServerSocket server = new ServerSocket(8765, 5, InetAddress.getByName("api.appbuilder.example"));
		// The latch holds the reply back until the test has closed the screen.
		final CountDownLatch closed = new CountDownLatch(1);
		// The thread accepts one connection, waits on the latch, then writes an HTTP/1.0 reply
		// whose JSON body has one item. Exceptions are ignored, because the client may already be
		// gone.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				closed.await();
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n{\"total\":1,\"items\":[{\"name\":\"Late\"}]}".getBytes());
			} catch (Exception e) {
			}
		}).start();

		Activity screen = show("profile");
		// The loading text shows at once, because the server has not replied yet.
		assertTrue(texts(screen).contains("Loading data…"));
		// An activity result with result code 1 makes the screen finish, which isFinishing
		// confirms.
		shadowOf(screen).callOnActivityResult(0, 1, null);
		assertTrue(screen.isFinishing());
		// The reply is released only once the screen is finishing.
		closed.countDown();
		host.run(1000);
		// Closes the listening socket so port 8765 is free for later tests.
		server.close();
		// The late answer never reached the screen.
		assertTrue(texts(screen).contains("Loading data…"));
	}
}
