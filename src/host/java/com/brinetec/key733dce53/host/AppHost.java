package com.brinetec.key733dce53.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.key733dce53.BootReceiver;
import com.brinetec.key733dce53.MyeAppMainActivity;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import appserver.AppServer;

/**
 * The host's part of Android for the app under Robolectric: external storage, the boot broadcast,
 * started and bound services, the activity stack (started for result, results handed back,
 * finished screens destroyed), the main looper and its clock run in step with real time, and this
 * machine's app server stand-in and MQTT broker. Every screen comes from the app's own code.
 */
public class AppHost {
	/** A screen on the stack, with the activity that started it and the request code it used. */
	public static class Screen {
		public final ActivityController<? extends Activity> controller;
		public final Activity caller;
		public final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	public final GlobalState app;
	public final List<Screen> stack = new ArrayList<Screen>();
	/** Intents that leave the app (call, SMS, browser, e-mail, media player). */
	public final List<Intent> external = new ArrayList<Intent>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	public AppServer server;
	private io.moquette.broker.Server broker;
	private int startId = 0;
	/** Told of each screen just before another one covers it or it closes. */
	public java.util.function.Consumer<Activity> onLeaving = null;

	/** Storage mounted (or not), and the app's process-wide state cleared, as after a new start. */
	public AppHost(boolean storageMounted) {
		// The Robolectric application must be the app's GlobalState; any other application class
		// fails here with ClassCastException.
		app = (GlobalState) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(storageMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		// Process-wide state is cleared before any app code runs, so a host made after another in
		// the same JVM starts from scratch.
		Utils.resetInitState();
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
		// A call in a state that doesn't allow it fails as on a device.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Android has allowed background data always since 4.0
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	/**
	 * The device's media player: a file that exists, or a URL that answers, plays (files for a
	 * second, streams for a minute); anything else fails with a playback error as it starts (1 ms
	 * in: the shadow player fires only the events after its start position).
	 */
	static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path;
		try {
			// The path or URL is read from DataSource's private field; if the field cannot be
			// read, the host stops with IllegalStateException instead of guessing.
			java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			path = (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		boolean readable;
		int duration = 1000;
		// Anything starting with "http", https included, is treated as a stream; everything else
		// is a local path.
		if (path.startsWith("http")) {
			duration = 60000;
			try {
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(path).openConnection();
				// Only connecting is bounded, to 2 s. Any status but 200, or an IOException, makes
				// the source unreadable.
				c.setConnectTimeout(2000);
				readable = c.getResponseCode() == 200;
				c.disconnect();
			} catch (IOException e) {
				readable = false;
			}
		} else {
			// "file:" URIs are turned into paths and plain paths are used as given. A directory or
			// a missing file is not readable.
			readable = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path).isFile();
		}
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		if (!readable) {
			info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
		}
		System.out.println("[host] media player: " + path + (readable ? " plays" : " can't be read"));
		return info;
	}

	public AppHost() {
		this(true);
	}

	/** The app server stand-in on api.appbuilder.example:port, answering from dataDir. */
	public AppHost startServer(int port, File dataDir) throws IOException {
		// The host name must resolve on this machine, or UnknownHostException ends the start.
		server = new AppServer(new InetSocketAddress(InetAddress.getByName("api.appbuilder.example"), port), dataDir);
		server.start();
		return this;
	}

	public AppHost startServer() throws IOException {
		return startServer(8765, new File("stubs/server/data"));
	}

	/** A real MQTT broker (moquette) on push.appbuilder.example:1883. */
	public AppHost startBroker() throws IOException {
		Properties props = new Properties();
		// The broker binds to whatever address this name resolves to here.
		props.setProperty("host", InetAddress.getByName("push.appbuilder.example").getHostAddress());
		props.setProperty("port", "1883");
		// Plain TCP only, nothing kept between runs, and clients connect without credentials.
		props.setProperty("websocket_port", "disabled");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("allow_anonymous", "true");
		broker = new io.moquette.broker.Server();
		broker.startServer(props);
		return this;
	}

	public void stopBroker() {
		// Does nothing when no broker runs, so close() can call it either way.
		if (broker != null) {
			broker.stopServer();
			broker = null;
		}
	}

	/** The device boots: BOOT_COMPLETED reaches the app's receiver, which starts its service. */
	public AppHost boot() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		pump();
		return this;
	}

	/** The launcher starts the app's main activity. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MyeAppMainActivity.class));
		return open(intent, null, -1);
	}

	/** Starts an activity of the app as Android would, on top of the stack. */
	@SuppressWarnings("unchecked")
	public Activity open(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls;
		try {
			// The intent must name a component; the activity class is loaded by that name.
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity below = top();
		// Told before the pause, so the screen is seen as it looked while still shown.
		if (below != null && onLeaving != null) {
			onLeaving.accept(below);
		}
		// A screen that is already finishing is not paused here; finishScreens takes it down.
		if (below != null && !below.isFinishing()) {
			topController().pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		// On the stack before setup, so top() already returns the new screen while it is created.
		stack.add(new Screen(controller, caller, requestCode));
		controller.setup();
		// A screen that finished in onCreate, such as NotificationLaunchActivity, never gets
		// focus; finishScreens removes it.
		if (!controller.get().isFinishing()) {
			controller.windowFocusChanged(true);
		}
		// The covered screen is stopped only after the new one has resumed, in Android's order:
		// pause, new screen up, stop.
		if (below != null && !below.isFinishing()) {
			stack.get(stack.indexOf(screenOf(below))).controller.stop();
		}
		return controller.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	private ActivityController<? extends Activity> topController() {
		return stack.get(stack.size() - 1).controller;
	}

	private Screen screenOf(Activity activity) {
		for (Screen s : stack) {
			if (s.controller.get() == activity) {
				return s;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		// Searched from the top, so the newest matching screen wins.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (cls.isInstance(stack.get(i).controller.get())) {
				return (T) stack.get(i).controller.get();
			}
		}
		return null;
	}

	/** Runs the app for about that long in real time: looper, clock, timers and threads. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		// Runs at least one step, even when millis is 0 or less. An interrupt ends the run early
		// and keeps the flag set for the caller.
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			long now = System.currentTimeMillis();
			// The main looper's clock moves by the real time that passed, so posted delays fire
			// when they would on a device. The 20 ms sleeps give background threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			pump();
		} while (System.currentTimeMillis() < end);
	}

	/** Hands every started service, started activity and finished screen to its next step. */
	public void pump() {
		boolean changed = true;
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs all three every round. The loop ends only when a full
			// round changed nothing, since each step can queue work for the others.
			changed = startServices() | startActivities() | finishScreens();
		}
	}

	@SuppressWarnings("unchecked")
	private boolean startServices() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean changed = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			changed = true;
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> sc = services.get(cls);
				// One instance per service class: the first start creates it and registers its
				// onBind binder for bindService. Later starts reuse it.
				if (sc == null) {
					sc = Robolectric.buildService(cls, intent).create();
					services.put(cls, sc);
					shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), sc.get().onBind(intent));
				}
				// Start ids run 1, 2, 3… across all services of this host, with flags 0.
				sc.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return changed;
	}

	private boolean startActivities() {
		ShadowActivity.IntentForResult ifr;
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowApplication shadowApp = shadowOf(app);
		Activity any = top();
		while (shadowApp.getNextStartedActivity() != null) {
			// the same starts are read below with their request codes
		}
		if (any == null) {
			// With an empty stack, a bare Activity is built only to read the queue of starts.
			any = Robolectric.buildActivity(Activity.class).get();
		}
		while ((ifr = shadowOf(any).getNextStartedActivityForResult()) != null) {
			started.add(ifr);
		}
		// Opened in the reverse of the order the queue hands them out; the last one opened ends up
		// on top.
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult s : started) {
			ComponentName component = s.intent.getComponent();
			// Intents with no component, or for another package, are only recorded and never
			// opened.
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				external.add(s.intent);
				System.out.println("[host] leaves the app: " + s.intent);
				continue;
			}
			Activity caller = top();
			// A finishing screen gets no result. A start with a negative request code gets no
			// caller either.
			if (caller != null && caller.isFinishing()) {
				caller = null;
			}
			open(s.intent, s.requestCode >= 0 ? caller : null, s.requestCode);
		}
		return !started.isEmpty();
	}

	private boolean finishScreens() {
		boolean changed = false;
		// Walks a copy because the stack shrinks inside the loop.
		for (Screen s : new ArrayList<Screen>(stack)) {
			Activity a = s.controller.get();
			if (a.isFinishing()) {
				changed = true;
				// Read before the removal; afterwards top() is already the screen below.
				boolean wasTop = a == top();
				if (onLeaving != null) {
					onLeaving.accept(a);
				}
				stack.remove(s);
				s.controller.pause().stop().destroy();
				// The result goes back only if the caller is still on the stack. It is read from
				// the finished activity's shadow after that activity is destroyed.
				if (s.caller != null && screenOf(s.caller) != null) {
					ShadowActivity shadow = shadowOf(a);
					shadowOf(s.caller).callOnActivityResult(s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
				}
				// The screen below comes back only if the removed one was on top and it is not
				// finishing itself; a finishing one is removed later in this same loop.
				if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
					topController().start().resume().windowFocusChanged(true);
				}
			}
		}
		return changed;
	}

	/** Presses back on the top screen. */
	public void back() {
		// Only the down event is delivered, straight to onKeyDown, so a screen that acts on key up
		// sees nothing.
		top().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		pump();
	}

	/** The texts that a screen shows (its window and its open dialog), in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is invisible or gone is skipped, together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			// Texts are trimmed, and empty or whitespace-only ones are left out.
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** One line: activity, state id and texts shown, with the open dialog's texts. */
	public String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		String state = activity.getIntent().getStringExtra("stateid");
		if (state != null) {
			sb.append(" [state ").append(state).append("]");
		}
		sb.append(": ").append(texts(activity.getWindow().getDecorView()));
		// Only the latest dialog Robolectric has seen is checked, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append(" dialog: ").append(texts(dialog.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	/** Draws the screen (or its showing dialog over it) into a PNG. */
	public static File screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(root, canvas, w, h);
		if (dialog != null && dialog.isShowing()) {
			// Dims the screen behind the dialog with black at alpha 120 of 255, about 47%.
			canvas.drawARGB(120, 0, 0, 0);
			View d = dialog.getWindow().getDecorView();
			// The dialog is at most 90% of the width: 324 px on a 360 px screen.
			d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
			canvas.save();
			// Centred. A 324 px dialog on 360 px starts at x = 18.
			canvas.translate((w - d.getMeasuredWidth()) / 2f, (h - d.getMeasuredHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		// png must name a parent directory; it is created when missing.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	private static void draw(View root, Canvas canvas, int w, int h) {
		// The decor view is laid out at exactly the display size before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		root.draw(canvas);
	}

	/** Closes every screen and service, then the broker and the server. */
	public void close() {
		// Top screen first. A failure is logged, and the remaining screens still close.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			try {
				if (!a.isFinishing()) {
					a.finish();
				}
				stack.get(i).controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				System.err.println("[host] closing " + a + ": " + e);
			}
		}
		stack.clear();
		for (ServiceController<? extends Service> sc : services.values()) {
			sc.destroy();
		}
		services.clear();
		stopBroker();
		if (server != null) {
			server.stop();
			server = null;
		}
		Utils._terminateApplication();
	}
}
