package com.brinetec.key733dce53.host;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`mvn -Pstart test`): boots the host with this machine's server stand-in and
 * MQTT broker, launches the app as the launcher would, and follows every screen it opens, printing
 * each one (activity, state id, texts) and writing a PNG of it under target/screens/, as it was
 * just before the next screen covered it or it closed, and the last one as the run ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
	/**
	 * Each screen is reported once; the set's size numbers the files and printed lines.
	 */
	private final Set<Activity> reported = new HashSet<Activity>();
	private AppHost host;

	@Test
	public void start() throws Exception {
		// Length of the run in seconds, from system property start.seconds (default 15).
		long seconds = Long.getLong("start.seconds", 15);
		host = new AppHost();
		// Set before launch, so the first screen is already captured when something covers it.
		host.onLeaving = this::report;
		host.startServer().startBroker().boot();
		host.launch();
		long end = System.currentTimeMillis() + seconds * 1000;
		// Ends when time is up or the last screen has closed. Steps are 250 ms, so the run can
		// overrun by about one step.
		while (System.currentTimeMillis() < end && !host.stack.isEmpty()) {
			host.run(250);
		}
		// Nothing covers the last screen, so it is captured here.
		if (host.top() != null) {
			report(host.top());
		}
		System.out.println("[host] " + (host.stack.isEmpty() ? "the app closed" : "time up") + "; screens shown: " + reported.size());
		host.close();
	}

	private void report(Activity screen) {
		if (!reported.add(screen)) {
			return;
		}
		String state = screen.getIntent().getStringExtra("stateid");
		// For example "03-RSSStreamPageActivity.png", with "-<state id>" added when the intent has
		// one.
		String name = String.format("%02d-%s%s.png", reported.size(), screen.getClass().getSimpleName(), state != null ? "-" + state : "");
		try {
			// Written under system property screens.dir (default target/screens). With the mdpi
			// qualifier the PNG is 360×640 px.
			File png = AppHost.screenshot(screen, new File(System.getProperty("screens.dir", "target/screens"), name));
			System.out.println("[screen " + reported.size() + "] " + host.describe(screen) + " -> " + png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
