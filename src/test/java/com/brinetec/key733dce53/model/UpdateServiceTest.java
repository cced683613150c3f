/*
 * Runs the app under Robolectric against a local HTTP server that answers from a data folder. The
 * tests check the update offer and what accepting or declining it does, push news, stored remote
 * information such as the run block and ad settings, the promotion countdown, and how the app
 * behaves when a server is unreachable or refuses the account. Most tests start through launch,
 * which boots an AppHost, starts the server only when given a folder, and waits for the home
 * screen. Variants of the server data come from data, which edits one file in a temporary copy of
 * the folder.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.brinetec.key733dce53.MyeAppMainActivitySecondSplash;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.activities.PromoteAboutActivity;
import com.brinetec.key733dce53.activities.PushNewsActivity;
import com.brinetec.key733dce53.activities.UpdateAvailableActivity;
import com.brinetec.key733dce53.host.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 6: update check, remote information, push news and promotion against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UpdateServiceTest {
	/**
	 * Gives each test fresh folders, removed after it, to hold the edited data copies.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Assigned by launch or directly by a test; tests that relaunch close the old host first, so
	 * tearDown only has to close the last one.
	 */
	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	/** A copy of the server's data folder with text replaced in one of its files. */
	private File data(String file, String from, String to) throws Exception {
		// The source path is relative to the working directory the tests run in.
		Path src = new File("stubs/server/data").toPath(), dst = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(src)) {
			// The cast lets the stream be walked with for-each, and the try-with-resources block
			// closes the walk afterwards.
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(p)) {
					// Files.copy does not create missing parent folders, so they are created
					// first; directories that the walk yields are skipped and appear only through
					// this step.
					Files.createDirectories(dst.resolve(src.relativize(p)).getParent());
					Files.copy(p, dst.resolve(src.relativize(p)));
				}
			}
		}
		Path f = dst.resolve(file);
		String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
		// If the expected text is missing, the test fails here instead of running silently on
		// unedited data.
		assertTrue(file + " has " + from, text.contains(from));
		// Every occurrence of from is replaced, not just the first.
		Files.write(f, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return dst.toFile();
	}

	/** The app launched with the server on 8765 answering from dataDir (none when null), past its update check. */
	private void launch(File dataDir) throws Exception {
		host = new AppHost();
		// When the folder is null, no server is started, so every request the app makes fails.
		if (dataDir != null)
			host.startServer(8765, dataDir);
		host.boot().launch();
		host.app.getConfiguration().welcome.text = "";
		// The result is not checked, so launch carries on even if the home screen never opens
		// within the wait.
		await(PushNewsActivity.class, "home");
		host.run(1000);
	}

	/** The open screen of that class (and state, when given), waited for up to 10 s; null when none. */
	private <T extends Activity> T await(Class<T> cls, String state) {
		// Fifty rounds of 200 ms give the 10 s limit: 50 × 200 = 10000 ms of host time.
		for (int i = 0; i < 50; i++) {
			for (AppHost.Screen s : host.stack) {
				Activity a = s.controller.get();
				// A screen matches when it is of the class and is not finishing; a null state
				// matches any stateid extra.
				if (cls.isInstance(a) && !a.isFinishing() && (state == null || state.equals(a.getIntent().getStringExtra("stateid"))))
					return cls.cast(a);
			}
			host.run(200);
		}
		return null;
	}

	/**
	 * Same match rule as await, but checked once, without running the host.
	 */
	private boolean shows(Class<? extends Activity> cls, String state) {
		for (AppHost.Screen s : host.stack) {
			Activity a = s.controller.get();
			if (cls.isInstance(a) && !a.isFinishing() && (state == null || state.equals(a.getIntent().getStringExtra("stateid"))))
				return true;
		}
		return false;
	}

	@Test
	public void acceptedUpdateIsActivatedAndTheAppRestartsOnIt() throws Exception {
		launch(new File("stubs/server/data"));
		UpdateAvailableActivity update = await(UpdateAvailableActivity.class, null);
		// Before acceptance, the installed date is 1700000000, while the offered file carries
		// 1800000000.
		assertEquals(1700000000L, host.app.getConfiguration().modificationDate);

		update.findViewById(R.id.buttonaccept).performClick();
		MyeAppMainActivitySecondSplash splash = await(MyeAppMainActivitySecondSplash.class, null);
		String folder = Utils.getAppConfigurationFolder("key733dce53");
		assertTrue(new File(folder, "MyeAppConfig.xml").isFile());
		assertTrue(new File(folder, "banner.png").isFile());
		assertEquals(1800000000L, host.app.getConfiguration().modificationDate);
		assertEquals("Welcome to the new Sample App", ((TextView) splash.findViewById(R.id.welcometext)).getText().toString());

		Activity home = await(PushNewsActivity.class, "home");
		assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains("Updated home screen"));
		// After another second no new offer appears, because the installed date now equals the
		// offered one.
		host.run(1000);
		assertFalse(shows(UpdateAvailableActivity.class, null));
	}

	@Test
	public void declinedUpdateChangesNothing() throws Exception {
		launch(new File("stubs/server/data"));
		await(UpdateAvailableActivity.class, null).findViewById(R.id.buttondecline).performClick();
		host.pump();
		assertFalse(shows(UpdateAvailableActivity.class, null));
		assertFalse(Utils.updatedConfigurationExists("key733dce53"));
		assertEquals(1700000000L, host.app.getConfiguration().modificationDate);
	}

	@Test
	public void withoutNewerConfigurationThePushNewsShowsUntilDismissed() throws Exception {
		// With equal dates, the server's check finds date > ccd false and answers noupdate.
		File dataDir = data("update/myeappconfig.xml", "value=\"1800000000\"", "value=\"1700000000\"");
		launch(dataDir);
		assertFalse(shows(UpdateAvailableActivity.class, null));
		Activity news = await(PushNewsActivity.class, "__pushnews__");
		DataSourceMng.DataSourceItem item = host.app.getPushNewsDataSourceItem();
		assertEquals("news-1", item.getValueFromDSReference("ds://id"));
		assertEquals("Summer sale", item.getValueFromDSReference("ds://title"));
		assertTrue(AppHost.texts(news.getWindow().getDecorView()).contains("All products are 20% off this week."));

		news.findViewById(R.id.deletebutton).performClick();
		host.pump();
		assertFalse(shows(PushNewsActivity.class, "__pushnews__"));
		// Relaunching on the same data shows that the dismissal outlasts a restart.
		host.close();
		launch(dataDir);
		assertFalse(shows(PushNewsActivity.class, "__pushnews__"));
	}

	@Test
	public void newerFormatVersionIsNotOffered() throws Exception {
		// The server still reports the update, with format 2, but the app does not offer it.
		launch(data("update/myeappconfig.xml", "<formatversion>1<", "<formatversion>2<"));
		assertFalse(shows(UpdateAvailableActivity.class, null));
		assertTrue(shows(PushNewsActivity.class, "__pushnews__"));
	}

	@Test
	public void remoteInformationIsStoredAndABlockHoldsUntilTheServerLiftsIt() throws Exception {
		File dataDir = data("settings.txt", "info.blockapplication=0", "info.blockapplication=1");
		launch(dataDir);
		Activity a = host.top();
		assertTrue(AdsMng.getShowBannerAds(a));
		assertEquals("sample-banner-unit", AdsMng.getBannerAdsActualID(a));
		assertFalse(AdsMng.getShowAirpushAds(a));
		assertFalse(AppControl.allowedToRun(a));

		// the server lifts the block: the blocked start still shows nothing, the next one runs
		Path settings = dataDir.toPath().resolve("settings.txt");
		// The server rereads settings.txt on each request, so editing the copy in place takes
		// effect without restarting it.
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace("info.blockapplication=1", "info.blockapplication=0").getBytes(StandardCharsets.UTF_8));
		host.close();
		// launch is not used here, because it waits for a home screen that a blocked start does
		// not show.
		host = new AppHost().startServer(8765, dataDir);
		host.boot().launch();
		host.app.getConfiguration().welcome.text = "";
		host.run(3500);
		// This start acts on the block stored by the earlier run and opens no screen, yet it
		// fetches the lifted block, so the check that follows passes.
		assertTrue(host.stack.isEmpty());
		assertTrue(AppControl.allowedToRun(host.app));
		host.close();
		launch(dataDir);
		assertTrue(shows(PushNewsActivity.class, "home"));
	}

	@Test
	public void promotionScreenCountsDownBeforeItCanBeClosed() throws Exception {
		// The text being replaced spans two lines, so the two settings must sit next to each other
		// in settings.txt; the new duration of 2 is why 2500 ms of running below is enough to
		// enable the button.
		launch(data("settings.txt", "info.payscreenshowratio=2\ninfo.payscreenduration=5", "info.payscreenshowratio=0\ninfo.payscreenduration=2"));
		PromoteAboutActivity promo = await(PromoteAboutActivity.class, null);
		assertEquals("1234", ((TextView) promo.findViewById(R.id.stats)).getText().toString());
		Button done = (Button) promo.findViewById(R.id.buttondone);
		assertFalse(done.isEnabled());
		// Back is ignored while the countdown runs.
		promo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(promo.isFinishing());

		host.run(2500);
		assertTrue(done.isEnabled());
		done.performClick();
		assertTrue(promo.isFinishing());
	}

	@Test
	public void withTheFirstServerDownTheNextIsAsked() throws Exception {
		// Only port 8766 is served, so the request to 8765 fails and the app must get both the
		// update and the remote information from the next server.
		host = new AppHost().startServer(8766, new File("stubs/server/data"));
		host.boot().launch();
		assertNotNull(await(UpdateAvailableActivity.class, null));
		assertTrue(host.app.getRemoteInfo().showDonate);
	}

	@Test
	public void withNoServerTheAppRunsOnItsOwnConfiguration() throws Exception {
		launch(null);
		assertTrue(shows(PushNewsActivity.class, "home"));
		assertFalse(shows(UpdateAvailableActivity.class, null));
		// -1 is the stat value left when no remote information arrives.
		assertEquals(-1, host.app.getRemoteInfo().stat);
		assertTrue(AppControl.allowedToRun(host.top()));
	}

	@Test
	public void refusedRequestsChangeNothing() throws Exception {
		// With a different account, the server answers 403 to every request outside /rss/.
		launch(data("settings.txt", "account=sampleaccount", "account=otheraccount"));
		assertFalse(shows(UpdateAvailableActivity.class, null));
		assertFalse(shows(PushNewsActivity.class, "__pushnews__"));
		assertFalse(host.app.getRemoteInfo().showAds);
	}

	@Test
	public void malformedRemoteInformationLeavesTheDefaults() throws Exception {
		// A non-numeric stat leaves every field at its default, not just stat.
		launch(data("settings.txt", "info.stat=1234", "info.stat=many"));
		RemoteInfo info = host.app.getRemoteInfo();
		assertFalse(info.showAds);
		assertFalse(info.showDonate);
		assertEquals(-1, info.stat);
		assertEquals("", info.userAdsID);
	}
}
