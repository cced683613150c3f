package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	/** A copy of the server's data folder with text replaced in one of its files. */
	private File data(String file, String from, String to) throws Exception {
		Path src = new File("stubs/server/data").toPath(), dst = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(p))
					Files.createDirectories(dst.resolve(src.relativize(p)).getParent());
				if (!Files.isDirectory(p))
					Files.copy(p, dst.resolve(src.relativize(p)));
			}
		}
		Path f = dst.resolve(file);
		String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
		assertTrue(file + " has " + from, text.contains(from));
		Files.write(f, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return dst.toFile();
	}

	/** The app launched with the server on 8765 answering from dataDir (none when null), run past its update check. */
	private void launch(File dataDir) throws Exception {
		host = new AppHost();
		if (dataDir != null)
			host.startServer(8765, dataDir);
		host.launch();
		host.app.getConfiguration().welcome.text = "";
		host.run(4000);
	}

	private boolean showsPushNews() {
		PushNewsActivity a = host.find(PushNewsActivity.class);
		return a != null && "__pushnews__".equals(a.getIntent().getStringExtra("stateid"));
	}

	@Test
	public void acceptedUpdateIsActivatedAndTheAppRestartsOnIt() throws Exception {
		launch(new File("stubs/server/data"));
		UpdateAvailableActivity update = host.find(UpdateAvailableActivity.class);
		assertNotNull(update);
		assertEquals(1700000000L, host.app.getConfiguration().modificationDate);

		update.findViewById(R.id.buttonaccept).performClick();
		host.run(3000);
		String folder = Utils.getAppConfigurationFolder("key733dce53");
		assertTrue(new File(folder, "MyeAppConfig.xml").isFile());
		assertTrue(new File(folder, "banner.png").isFile());
		assertEquals(1800000000L, host.app.getConfiguration().modificationDate);
		MyeAppMainActivitySecondSplash splash = host.find(MyeAppMainActivitySecondSplash.class);
		assertEquals("Welcome to the new Sample App", ((TextView) splash.findViewById(R.id.welcometext)).getText().toString());

		host.run(3000);
		assertNull(host.find(UpdateAvailableActivity.class));
		assertTrue(AppHost.texts(host.find(PushNewsActivity.class).getWindow().getDecorView()).contains("Updated home screen"));
	}

	@Test
	public void declinedUpdateChangesNothing() throws Exception {
		launch(new File("stubs/server/data"));
		host.find(UpdateAvailableActivity.class).findViewById(R.id.buttondecline).performClick();
		host.pump();
		assertNull(host.find(UpdateAvailableActivity.class));
		assertFalse(Utils.updatedConfigurationExists("key733dce53"));
		assertEquals(1700000000L, host.app.getConfiguration().modificationDate);
	}

	@Test
	public void withoutNewerConfigurationThePushNewsShowsUntilDismissed() throws Exception {
		File dataDir = data("update/myeappconfig.xml", "value=\"1800000000\"", "value=\"1700000000\"");
		launch(dataDir);
		assertNull(host.find(UpdateAvailableActivity.class));
		assertTrue(showsPushNews());
		DataSourceMng.DataSourceItem news = host.app.getPushNewsDataSourceItem();
		assertEquals("news-1", news.getValueFromDSReference("ds://id"));
		assertEquals("Summer sale", news.getValueFromDSReference("ds://title"));
		assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("All products are 20% off this week."));

		host.top().findViewById(R.id.deletebutton).performClick();
		host.pump();
		assertFalse(showsPushNews());
		host.close();
		launch(dataDir);
		assertFalse(showsPushNews());
	}

	@Test
	public void newerFormatVersionIsNotOffered() throws Exception {
		launch(data("update/myeappconfig.xml", "<formatversion>1<", "<formatversion>2<"));
		assertNull(host.find(UpdateAvailableActivity.class));
		assertTrue(showsPushNews());
	}

	@Test
	public void remoteInformationIsStoredAndABlockStopsTheNextStart() throws Exception {
		File dataDir = data("settings.txt", "info.blockapplication=0", "info.blockapplication=1");
		launch(dataDir);
		Activity a = host.top();
		assertTrue(AdsMng.getShowBannerAds(a));
		assertEquals("sample-banner-unit", AdsMng.getBannerAdsActualID(a));
		assertFalse(AdsMng.getShowAirpushAds(a));
		assertFalse(AppControl.allowedToRun(a));

		host.close();
		launch(dataDir);
		assertNull(host.find(PushNewsActivity.class));
	}

	@Test
	public void promotionScreenCountsDownBeforeItCanBeClosed() throws Exception {
		launch(data("settings.txt", "info.payscreenshowratio=2\ninfo.payscreenduration=5", "info.payscreenshowratio=0\ninfo.payscreenduration=2"));
		PromoteAboutActivity promo = host.find(PromoteAboutActivity.class);
		assertEquals("1234", ((TextView) promo.findViewById(R.id.stats)).getText().toString());
		Button done = (Button) promo.findViewById(R.id.buttondone);
		assertFalse(done.isEnabled());
		promo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(promo.isFinishing());

		host.run(2500);
		assertTrue(done.isEnabled());
		done.performClick();
		assertTrue(promo.isFinishing());
	}

	@Test
	public void withTheFirstServerDownTheNextIsAsked() throws Exception {
		host = new AppHost().startServer(8766, new File("stubs/server/data"));
		host.launch();
		host.app.getConfiguration().welcome.text = "";
		host.run(4000);
		assertNotNull(host.find(UpdateAvailableActivity.class));
		assertTrue(host.app.getRemoteInfo().showDonate);
	}

	@Test
	public void withNoServerTheAppRunsOnItsOwnConfiguration() throws Exception {
		launch(null);
		assertEquals("home", host.find(PushNewsActivity.class).getIntent().getStringExtra("stateid"));
		assertNull(host.find(UpdateAvailableActivity.class));
		assertEquals(-1, host.app.getRemoteInfo().stat);
		assertTrue(AppControl.allowedToRun(host.top()));
	}

	@Test
	public void refusedRequestsChangeNothing() throws Exception {
		launch(data("settings.txt", "account=sampleaccount", "account=otheraccount"));
		assertNull(host.find(UpdateAvailableActivity.class));
		assertFalse(showsPushNews());
		assertFalse(host.app.getRemoteInfo().showAds);
		assertEquals("home", host.top().getIntent().getStringExtra("stateid"));
	}

	@Test
	public void malformedRemoteInformationLeavesTheDefaults() throws Exception {
		launch(data("settings.txt", "info.stat=1234", "info.stat=many"));
		RemoteInfo info = host.app.getRemoteInfo();
		assertFalse(info.showAds);
		assertFalse(info.showDonate);
		assertEquals(-1, info.stat);
		assertEquals("", info.userAdsID);
	}
}
