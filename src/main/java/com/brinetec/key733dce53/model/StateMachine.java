package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.brinetec.key733dce53.activities.PushNewsActivity;
import com.brinetec.key733dce53.activities.RSSStreamActivity;
import com.brinetec.key733dce53.controls.ct.ControlCT;

/**
 * Moves the user between the configuration's states: opens a state's screen for an action
 * "state:<id>|<goanim>|<backanim>", hands external states (call, SMS, URL, e-mail, media stream) to
 * Android, handles back, and closes screens in cascade (result code 1) down to the exit state.
 */
public class StateMachine {

	/**
	 * A screen built from a main control, which its controls browse from.
	 */
	public interface ControlCapableState {
		ControlCT getMainControl();
	}

	/** Result code that makes each screen below close too. */
	static final int RESULT_CASCADE_CLOSE = 1;

	private Configuration config;
	/** The root state: back there leaves the application. */
	private String exitStateId = null;
	/** The next screen of the exit state is the bottom one (root) of the application. */
	private boolean rootPending = false;
	private Activity root = null;
	/** Set by exitApplication; the application state ends when the cascade closes the root. */
	private boolean exiting = false;

	public StateMachine(Configuration config) {
		this.config = config;
	}

	/**
	 * Called by the splash screens (from their timer thread): closes when the application is
	 * blocked (asking the servers whether the block is lifted), else runs the update check once
	 * and opens the configuration's init state in place of the splash.
	 */
	public void start(final Activity activity) {
		// Called from a timer thread; finish and startActivity must run on the main thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final UpdateService updateService = Utils.getApplication(activity).getUpdateInfo();
				if (!AppControl.allowedToRun(activity)) {
					Log.w("Make me Droid", "Application is not allowed to run, closing");
					// the block stays until a server's remote information lifts it
					final RemoteInfo info = Utils.getApplication(activity).getRemoteInfo();
					// Set before the thread starts, so the loop runs and the block holds until a
					// reply lifts it.
					info.blockApplication = true;
					new Thread(new Runnable() {
						public void run() {
							// Stops at the first server whose reply lifts the block.
							for (int i = 0; i < config.serverList.size() && info.blockApplication; i++)
								updateService.getServerInfo(config.serverList.get(i).url);
							// The stored result is what allowedToRun checks at the next start.
							AppControl.setAllowedToRun(activity, !info.blockApplication);
						}
					}).start();
					// The init state is not opened.
					activity.finish();
					return;
				}

				// Once per process: checked() stays true after the first check.
				if (!updateService.checked())
					updateService.backgroundCheckForUpdate();

				// Set before browsing, so the init screen becomes the root.
				setExitStateId(activity, config.init.state);
				browse(activity, "state:" + config.init.state, null, null, null);
				// Finished after the init screen is started, so back from init does not return to
				// the splash.
				activity.finish();
			}
		});
	}

	/**
	 * Runs an action: a "state:<id>|<goanim>|<backanim>" opens that state. The data source item
	 * fills the keywords of external states (number, text, address...).
	 */
	public void browse(Context context, String action, ControlCapableState ccs, DataSourceMng.DataSourceItem dsi, Configuration.State fromState) {
		Action act = new Action(action);
		// Any action that is not a valid "state:" one is ignored.
		if (!act.isValidAction() || !act.type().equals("state")) {
			Log.w("Make me Droid", "Not a state action: " + action);
			return;
		}

		Configuration.State state = config.getStateFromId(act.param(0));
		if (state == null) {
			Log.e("Make me Droid", "Unknown state: " + act.param(0));
			return;
		}
		Log.v("Make me Droid", "Browsing from " + (fromState == null ? "nowhere" : fromState.id) + " to " + state.id);

		Activity activity = (Activity) context;
		Intent intent;
		switch (state.type) {
			case STATE_FREE_LAYOUT:
			// Free layout, dynamic list and push news states all show in PushNewsActivity.
			case STATE_DYNAMIC_LIST:
			case STATE_PUSH_NEWS:
				intent = new Intent(context, PushNewsActivity.class);
				break;
			case STATE_RSS_STREAM:
				intent = new Intent(context, RSSStreamActivity.class);
				break;
			case STATE_MAKE_CALL:
				// ACTION_CALL dials at once, without the dialer, and needs the CALL_PHONE
				// permission.
				activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + fill(context, dsi, ((Configuration.MakeCallState) state).phoneNumber))));
				return;
			case STATE_SEND_SMS:
				Configuration.SendSMSState sms = (Configuration.SendSMSState) state;
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + fill(context, dsi, sms.phoneNumber)));
				// "sms_body" is the extra that messaging apps read as the message text.
				intent.putExtra("sms_body", fill(context, dsi, sms.text));
				activity.startActivity(intent);
				return;
			case STATE_OPEN_URL:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fill(context, dsi, ((Configuration.OpenUrlState) state).url))));
				return;
			case STATE_MEDIA_STREAM:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fill(context, dsi, ((Configuration.MediaStreamState) state).url))));
				return;
			case STATE_OPEN_EMAIL:
				Configuration.OpenEmailState mail = (Configuration.OpenEmailState) state;
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + fill(context, dsi, mail.to)));
				intent.putExtra(Intent.EXTRA_SUBJECT, fill(context, dsi, mail.subject));
				intent.putExtra(Intent.EXTRA_TEXT, fill(context, dsi, mail.body));
				activity.startActivity(intent);
				return;
			default:
				Log.w("Make me Droid", "No screen for state " + state.id + " of type " + state.type);
				return;
		}

		// The opened screen finds its state by this extra.
		intent.putExtra("stateid", state.id);
		// the screen opened shows the item it was browsed with (none from the dock or a header icon)
		Utils.getApplication(context).setDataSourceItem(dsi);
		AnimationMng.beforeLaunchingScreen(activity, intent, act);
		// Started for a result, so a cascade close (result 1) reaches the screen below.
		activity.startActivityForResult(intent, 0);
	}

	/** Keywords of the browsing item replaced in a text of an external state. */
	private static String fill(Context context, DataSourceMng.DataSourceItem dsi, String text) {
		// A null text stays null, and without an item its keywords stay as written.
		return (dsi == null || text == null) ? text : dsi.replaceTextKeywords(context, text);
	}

	/**
	 * Back opens the state's oncancel action, when it has one, in place of the screen (an exit
	 * state hands its role on; the exit state opened so replaces the whole stack); at the exit
	 * state it leaves the application; else the screen closes (its caller plays the back animation).
	 */
	public void backPressed(Activity activity, Configuration.State state) {
		if (state != null && new Action(state.oncancel).isValidAction()) {
			String next = new Action(state.oncancel).param(0);
			// Either the leaving state or the target is the root, so the target becomes the new
			// root.
			boolean replacesStack = state.id.equals(exitStateId) || next.equals(exitStateId);
			if (replacesStack)
				setExitStateId(activity, next);
			browse(activity, state.oncancel, null, null, state);
			if (replacesStack)
				finishActivityForResult(activity);
			else
				activity.finish();
		} else if (state != null && state.id.equals(exitStateId))
			exitApplication(activity);
		else
			activity.finish();
	}

	/**
	 * A screen shows its state; with no exit state set (opened from a notification) it becomes the
	 * root.
	 */
	public void notifyNewState(Activity activity, Configuration.State state) {
		Log.v("Make me Droid", "Showing state " + state.id + " in " + activity.getClass().getSimpleName());
		// Only when no exit state is set, as for a screen opened from a notification.
		if (exitStateId == null)
			setExitStateId(activity, state.id);
		// The root is taken only from the first screen of the exit state after setExitStateId.
		if (rootPending && state.id.equals(exitStateId)) {
			root = activity;
			rootPending = false;
		}
	}

	/**
	 * Closes the screen with result code 1, so the screen below closes too. During an exit the
	 * application state is ended once the root closes.
	 */
	public void finishActivityForResult(Context context) {
		Activity activity = (Activity) context;
		activity.setResult(RESULT_CASCADE_CLOSE);
		activity.finish();

		// The application state ends only when the cascade reaches the root during an exit.
		if (exiting && activity == root) {
			Log.v("Make me Droid", "Application closed");
			exiting = false;
			Utils._terminateApplication();
		}
	}

	/**
	 * A screen opened by an action has returned to the given one.
	 */
	public void handleActionResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.v("Make me Droid", "Back on state " + activity.getIntent().getStringExtra("stateid")
				+ (resultCode == RESULT_CASCADE_CLOSE ? ", closing in cascade" : ""));
	}

	/**
	 * The state about to open becomes the root: the screens below it close (dock).
	 */
	public void setExitStateId(Context context, String stateId) {
		Log.v("Make me Droid", "Exit state is now " + stateId);
		exitStateId = stateId;
		// The root is taken from the next screen that shows this state.
		rootPending = true;
	}

	/**
	 * Closes every screen in cascade and ends the application state (update check included).
	 */
	public void exitApplication(Context context) {
		Log.v("Make me Droid", "Exiting application");
		// Set before finishing, so that if this screen is the root, the application state ends at
		// once.
		exiting = true;
		finishActivityForResult(context);
	}
}
