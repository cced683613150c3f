/*
 * Runs the whole app in an AppHost that can start an MQTT broker. A Paho client publishes payloads
 * to the topic key733dce53, and Robolectric's NotificationManager shadow shows what was posted. A
 * payload of the form "MSG:title|text|state" posts a notification whose tap intent carries
 * "state:" plus the state as actionurl, and opening it shows that state. Other payloads post
 * nothing and leave the connection up. Without a broker the status settles at
 * NOTCONNECTED_UNKNOWNREASON. Once the broker runs, a connectivity broadcast brings the app to
 * CONNECTED. Each test assigns host, which tearDown closes.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brinetec.key733dce53.activities.RSSStreamActivity;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.services.AppBackgroundService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 7: push notifications from a real MQTT broker (moquette) on push.appbuilder.example:1883. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationMngTest {
	private AppHost host;

	@After
	public void tearDown() {
		// Every test must have set host, or this close fails.
		host.close();
	}

	/** A device of today: background data is always allowed. */
	private AppHost newHost() {
		AppHost h = new AppHost();
		// This is set on the shadow before the host boots, so the background service starts with
		// background data allowed.
		shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		return h;
	}

	private PushNotificationMng push() throws Exception {
		// Reflection reads the private manager of the running AppBackgroundService, since the
		// tests only have the service instance.
		Field f = AppBackgroundService.class.getDeclaredField("pushNotificationMng");
		f.setAccessible(true);
		return (PushNotificationMng) f.get(host.services.get(AppBackgroundService.class).get());
	}

	private boolean await(Callable<Boolean> condition) throws Exception {
		// Polls up to 50 times, advancing the host 100 ms each time, so about 5 seconds of host
		// time. The result is a final check, not the loop's last value.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			host.run(100);
		}
		return condition.call();
	}

	private boolean connected() throws Exception {
		return await(() -> push().getConnectionStatus() == PushNotificationMng.MQTTConnectionStatus.CONNECTED);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void publish(String... payloads) throws Exception {
		// Each publish uses a fresh client with in-memory persistence.
		MqttClient client = new MqttClient("tcp://push.appbuilder.example:1883", "publisher", new MemoryPersistence());
		client.connect();
		for (String p : payloads) {
			// QoS 0 and not retained, so only a subscriber connected at that moment gets the
			// message. The tests let the host run 300 ms after connecting before publishing.
			client.publish("key733dce53", p.getBytes("UTF-8"), 0, false);
		}
		client.disconnect();
		client.close();
	}

	@Test
	public void aMessagePostsANotificationWhoseTapOpensItsState() throws Exception {
		host = newHost().startBroker().boot();
		host.launch();
		assertTrue(connected());
		host.run(300);
		publish("MSG:Breaking|Read the news|news");
		assertTrue(await(() -> notifications().size() == 1));
		Notification n = notifications().get(0);
		assertEquals("Breaking", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Read the news", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Playing push notification sound")));

		// The shadow gives back the Intent saved inside the notification's PendingIntent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("state:news", tap.getStringExtra("actionurl"));
		host.open(tap, null, -1);
		host.pump();
		Activity shown = host.find(RSSStreamActivity.class);
		assertEquals("news", shown.getIntent().getStringExtra("stateid"));
	}

	@Test
	public void invalidPayloadsAndOtherTypesPostNothingAndKeepTheConnection() throws Exception {
		host = newHost().startBroker().boot();
		assertTrue(connected());
		host.run(300);
		// Covers a payload without a type, an empty payload and an unknown type, all published in
		// one connection.
		publish("no type here", "", "NEWS:a|b|c");
		// One second of host time gives any wrong notification the chance to appear before the
		// check that none did.
		host.run(1000);
		assertTrue(notifications().isEmpty());
		assertEquals(PushNotificationMng.MQTTConnectionStatus.CONNECTED, push().getConnectionStatus());
		// A valid message afterwards must still arrive, which proves the bad ones left the
		// subscription working.
		publish("MSG:Still|here|home");
		assertTrue(await(() -> notifications().size() == 1));
	}

	@Test
	public void withoutBrokerTheAppRunsOnAndConnectsWhenTheNetworkComesBack() throws Exception {
		host = newHost().boot();
		// With no broker, the status settles at the unknown-reason state instead of blocking the
		// app.
		assertTrue(await(() -> push().getConnectionStatus() == PushNotificationMng.MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON));
		host.launch();
		// Emptying the welcome text sends the app past the splashes to home, as in
		// StateMachineTest.
		host.app.getConfiguration().welcome.text = "";
		host.run(2600);
		assertEquals("home", host.top().getIntent().getStringExtra("stateid"));

		host.startBroker();
		// The broadcast stands for the network coming back and prompts the reconnect.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(connected());
	}
}
