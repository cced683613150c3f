/*
 * Drives the whole app in an AppHost on a 360dp x 640dp, 1 px-per-dp screen. The tests cover
 * launch through two splashes to the init state, and the choice between the bundled and an updated
 * configuration by modification date. They also cover StateMachine.browse with its animations,
 * states that leave the app through external intents gathered in host.external, back navigation
 * and the dock. The rest check customization colours and sizes, the update check, a blocked start
 * and the background service started at boot. home() boots, launches and empties the welcome text
 * so that home is on top after 2600 ms. stack() lists the stateid of each screen from the bottom
 * up. Each test assigns host, and tearDown closes it.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetec.key733dce53.MyeAppMainActivitySecondSplash;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.activities.PushNewsActivity;
import com.brinetec.key733dce53.activities.RSSStreamActivity;
import com.brinetec.key733dce53.controls.MMDTextView;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.services.AppBackgroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Issue 3: start, configuration, navigation, dock, customization, update check and boot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StateMachineTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	/** Launched and past both splashes: the home screen. */
	private Activity home() {
		host = new AppHost().boot();
		host.launch();
		// The text is cleared after launch but before any time runs, so the first splash hands
		// over straight to home.
		host.app.getConfiguration().welcome.text = "";
		// After 2600 ms the first test sees the second splash; with empty text, home is on top
		// instead.
		host.run(2600);
		return host.top();
	}

	private String state(Activity a) {
		return a.getIntent().getStringExtra("stateid");
	}

	private List<String> stack() {
		List<String> out = new ArrayList<String>();
		// host.stack runs from the bottom screen to the top one, giving lists such as [home,
		// catalog, news].
		for (AppHost.Screen s : host.stack) {
			out.add(state(s.controller.get()));
		}
		return out;
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private View dockItem(Activity a, String caption) {
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			// AppHost.texts gathers the texts of the view, so a dock item is found by its caption.
			if (v.getId() == R.id.dockItem && AppHost.texts(v).contains(caption)) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void launchShowsBothSplashesThenTheInitState() {
		host = new AppHost().boot();
		Activity first = host.launch();
		assertNotNull(((ImageView) first.findViewById(R.id.welcomepicture)).getDrawable());
		// A welcome without a text color shows its text without the shadow.
		host.app.getConfiguration().welcome.textcolor = null;
		host.run(300);
		// The welcome sound is logged within the first 300 ms.
		assertTrue(logged("Playing welcome sound"));
		host.run(2300);
		Activity second = host.top();
		assertTrue(second instanceof MyeAppMainActivitySecondSplash);
		assertEquals("Welcome to the Sample App", ((TextView) second.findViewById(R.id.welcometext)).getText().toString());
		host.run(2300);
		assertTrue(host.top() instanceof PushNewsActivity);
		// Neither splash stays on the stack, only the init state.
		assertEquals("[home]", stack().toString());
	}

	@Test
	public void emptyWelcomeTextOpensHomeInPlaceOfTheFirstSplash() {
		home();
		assertEquals("[home]", stack().toString());
	}

	@Test
	public void withoutStorageTheDialogClosesTheApp() {
		// The false argument starts the host in the storage-missing case that the mmc_not_found
		// dialog reports.
		host = new AppHost(false).boot();
		Activity main = host.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.mmc_not_found), shadowOf(dialog).getMessage().toString());
		// The positive button closes the app, and after a pump no screen is left.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void bundledFilesAreDeployedUnlessANewerUpdatedConfigurationWins() throws Exception {
		host = new AppHost();
		String folder = Utils.getAppConfigurationFolder("key733dce53");
		InputStream in = host.app.getResources().openRawResource(R.raw.myeappconfig);
		// The \A delimiter makes Scanner return the whole resource as one token.
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		new File(folder).mkdirs();
		FileOutputStream out = new FileOutputStream(Utils.getUpdatedAppConfigFile("key733dce53"));
		// The updated copy gets a later modification date than the bundled 1700000000 and a
		// different init state, which shows which configuration won. welcome.png is deleted so the
		// test can see the bundled files deployed anyway.
		out.write(xml.replace("1700000000\"/>", "1800000000\"/>").replace("<init state=\"home\"/>", "<init state=\"news\"/>").getBytes("UTF-8"));
		out.close();
		new File(folder, "welcome.png").delete();

		host.boot().launch();
		assertEquals("news", host.app.getConfiguration().init.state);
		// Bundled pictures are deployed even when the updated configuration wins.
		assertTrue(new File(folder, "welcome.png").exists());
		assertTrue(new File(folder, "dock_home.png").exists());

		// under an older update the bundled configuration is used, with its own files
		host.close();
		host = new AppHost();
		out = new FileOutputStream(Utils.getUpdatedAppConfigFile("key733dce53"));
		// 1600000000 is older than the bundled 1700000000, so the bundled configuration must be
		// used.
		out.write(xml.replace("1700000000\"/>", "1600000000\"/>").getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(new File(folder, "welcome.png"));
		// A five-byte stale picture is written so that a length over 5 proves the bundled file
		// replaced it.
		out.write("stale".getBytes("UTF-8"));
		out.close();
		host.boot().launch();
		assertEquals(1700000000L, host.app.getConfiguration().modificationDate);
		assertTrue(new File(folder, "welcome.png").length() > 5);
		// a late thread of the app may keep this storage for the next test class
		new File(Utils.getUpdatedAppConfigFile("key733dce53")).delete();
	}

	@Test
	public void stateActionsOpenTheirScreensOrLeaveTheApp() {
		Activity home = home();
		StateMachine sm = host.app.getStateMachine();
		// The action string holds the state, then the go animation, then the back animation. The
		// go animation lands on the new screen's intent and the back animation on the calling
		// screen's intent.
		sm.browse(home, "state:catalog|slideleft|slideright", null, null, null);
		host.pump();
		Activity catalog = host.top();
		assertTrue(catalog instanceof PushNewsActivity);
		assertEquals("slideleft", catalog.getIntent().getStringExtra("goanim"));
		assertEquals("slideright", home.getIntent().getStringExtra("backanim"));

		sm.browse(catalog, "state:news", null, null, null);
		host.pump();
		assertTrue(host.top() instanceof RSSStreamActivity);

		// These five states each send an external intent and add no screen. Their order in
		// host.external follows the order of the calls.
		for (String s : new String[] { "call", "sms", "web", "mail", "radio" }) {
			sm.browse(host.top(), "state:" + s, null, null, null);
		}
		host.pump();
		assertEquals("[home, catalog, news]", stack().toString());
		assertEquals(5, host.external.size());
		assertEquals("tel:+15550100", host.external.get(0).getDataString());
		assertEquals("Hello from the Sample App", host.external.get(1).getStringExtra("sms_body"));
		assertEquals("http://www.example.com/", host.external.get(2).getDataString());
		assertEquals("Sample App", host.external.get(3).getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Intent.ACTION_VIEW, host.external.get(4).getAction());

		host.back();
		assertEquals("[home, catalog]", stack().toString());
		// Finishing for result from catalog closes the whole app, not just one screen.
		sm.finishActivityForResult(host.top());
		host.pump();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void unknownIdsAndTypesWithoutScreenOpenNothing() {
		Activity home = home();
		Configuration.SelectItemState select = new Configuration.SelectItemState();
		select.id = "select";
		select.type = Configuration.StateType.STATE_SELECT_ITEM;
		// A select-item state is added at runtime; it has a type but no screen.
		host.app.getConfiguration().addState(select);
		host.app.getStateMachine().browse(home, "state:nosuchstate", null, null, null);
		host.app.getStateMachine().browse(home, "state:select", null, null, null);
		host.pump();
		assertEquals("[home]", stack().toString());
		assertTrue(host.external.isEmpty());
		assertTrue(logged("Unknown state: nosuchstate"));
		assertTrue(logged("No screen for state select"));
	}

	@Test
	public void backClosesRunsOncancelAndLeavesTheAppAtTheExitState() {
		Activity home = home();
		StateMachine sm = host.app.getStateMachine();
		sm.browse(home, "state:catalog", null, null, null);
		host.pump();
		host.back();
		assertEquals("[home]", stack().toString());

		// The dock opens more in place of home, and back from it brings home back.
		dockItem(home, "More").performClick();
		host.run(200);
		assertEquals("[more]", stack().toString());
		host.back();
		assertEquals("[home]", stack().toString());

		sm.browse(host.top(), "state:catalog", null, null, null);
		host.pump();
		// From catalog the app goes to more. Back from there returns to home and skips catalog.
		sm.browse(host.top(), "state:more", null, null, null);
		host.pump();
		assertEquals("[home, catalog, more]", stack().toString());
		host.back();
		assertEquals("[home]", stack().toString());
		// Back from home leaves the app, yet the state machine survives until the next launch
		// replaces it.
		host.back();
		assertTrue(host.stack.isEmpty());
		assertSame(sm, host.app.getStateMachine());
		host.launch();
		assertNotSame(sm, host.app.getStateMachine());
	}

	@Test
	public void dockOpensStatesAndAnExitStateReplacesTheStack() {
		Activity home = home();
		// Home on the home screen changes nothing. Web only sends an external intent.
		dockItem(home, "Home").performClick();
		dockItem(home, "Web").performClick();
		host.pump();
		assertEquals("[home]", stack().toString());
		assertEquals("http://www.example.com/", host.external.get(0).getDataString());

		// Catalog replaces the whole stack, so one back leaves the app.
		dockItem(home, "Catalog").performClick();
		host.run(200);
		assertEquals("[catalog]", stack().toString());
		host.back();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void dockQuitLeavesTheWholeApp() {
		Activity home = home();
		host.app.getStateMachine().browse(home, "state:news", null, null, null);
		host.pump();
		// The "..." item shows the further dock items, among them the quit caption.
		dockItem(host.top(), "...").performClick();
		dockItem(host.top(), host.top().getString(R.string.quit)).performClick();
		host.pump();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void customizationPaintsEachRoleAndSizesTheBars() {
		Activity home = home();
		View header = home.findViewById(R.id.stateheader);
		View bottom = home.findViewById(R.id.bottombar);
		float density = home.getResources().getDisplayMetrics().density;
		// 48 dp and 56 dp, which at this 1 px-per-dp screen come to 48 and 56 px.
		assertEquals(Math.round(48 * density), header.getLayoutParams().height);
		assertEquals(Math.round(56 * density), bottom.getLayoutParams().height);
		// The header background's second layer is the gradient that holds the configured colour.
		GradientDrawable top = (GradientDrawable) ((LayerDrawable) header.getBackground()).getDrawable(1);
		assertEquals(0xFF2E86DE, top.getColors()[0]);
		assertEquals(0xFFFFFFFF, ((TextView) home.findViewById(R.id.headertext)).getCurrentTextColor());
		GradientDrawable item = (GradientDrawable) dockItem(home, "Home").getBackground();
		assertEquals(0x66FFFFFF, item.getColors()[0]);
		// A 50 percent alpha becomes 0x80 in front of the colour.
		assertEquals("#80123456", CustomizationHelper.custColorWithAlpha("#123456", 50));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, home.findViewById(R.id.controlbar).getLayoutParams().height);

		Configuration.Customization cust = host.app.getConfiguration().customization;
		cust.listSeparator.startColor = "#FF0000";
		cust.listSeparator.height = 4;
		cust.mainArea.picture = "welcome.png";
		cust.mainArea.pictureTransparency = 50;
		cust.mainArea.textColor = "#00FF00";
		LinearLayout main = new LinearLayout(home);
		// The middlebar id marks the layout as the main area for applyCustomization.
		main.setId(R.id.middlebar);
		ListView list = new ListView(home);
		MMDTextView text = new MMDTextView(home), own = new MMDTextView(home);
		// A view marked not customizable keeps its own text colour.
		own.setCustomizable(false);
		main.addView(list);
		main.addView(text);
		main.addView(own);
		CustomizationHelper.applyCustomization(main);
		assertEquals(4, list.getDividerHeight());
		// The divider takes the configured height and the separator colour with alpha CC.
		assertEquals(0xCCFF0000, ((GradientDrawable) list.getDivider()).getColors()[0]);
		// A pictureTransparency of 50 gives the picture layer an alpha of 128 out of 255.
		assertEquals(128, ((BitmapDrawable) ((LayerDrawable) main.getBackground()).getDrawable(1)).getAlpha());
		assertEquals(0xFF00FF00, text.getCurrentTextColor());
		assertNotEquals(0xFF00FF00, own.getCurrentTextColor());
	}

	@Test
	public void updateCheckRunsOnceAndABlockedStartShowsNothing() {
		home();
		// A normal start reaches home and has run the update check.
		assertTrue(host.app.getUpdateInfo().checked());
		host.close();

		host = new AppHost().boot();
		// Blocked before launch, the app shows no screen and skips the update check.
		AppControl.setAllowedToRun(host.app, false);
		host.launch();
		host.app.getConfiguration().welcome.text = "";
		host.run(2600);
		assertTrue(host.stack.isEmpty());
		assertFalse(host.app.getUpdateInfo().checked());
		assertFalse(AppControl.allowedToRun(host.app));
	}

	@Test
	public void bootStartsTheBackgroundService() {
		host = new AppHost();
		// Only boot is run, with no launch, so the service must start from boot alone within 500
		// ms.
		host.boot().run(500);
		assertNotNull(host.services.get(AppBackgroundService.class));
		assertTrue(logged("Initializing Airpush"));
		assertTrue(logged("PushNotificationMng(): handleStart()"));
	}
}
