package com.brinetec.key733dce53.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`mvn -Pstart test`): boots the host with this machine's server stand-in and
 * MQTT broker, launches the app as the launcher would, and follows every screen it opens, printing
 * each one (activity, state id, texts) and writing a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		long seconds = Long.getLong("start.seconds", 12);
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		AppHost host = new AppHost();
		host.startServer().startBroker().boot();
		host.launch();
		Activity shown = null;
		int n = 0;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end && !host.stack.isEmpty()) {
			host.run(300);
			Activity top = host.top();
			if (top != null && top != shown) {
				host.run(1500);
				if (host.top() != top) {
					continue;
				}
				shown = top;
				n++;
				String name = String.format("%02d-%s", n, top.getClass().getSimpleName());
				String state = top.getIntent().getStringExtra("stateid");
				File png = AppHost.screenshot(top, new File(dir, name + (state != null ? "-" + state : "") + ".png"));
				System.out.println("[screen " + n + "] " + host.describe(top) + " -> " + png);
			}
		}
		System.out.println("[host] app stopped or time up; screens shown: " + n);
		host.close();
	}
}
