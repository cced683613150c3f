package com.brinetec.key733dce53.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.brinetec.key733dce53.model.AudioMng;
import com.brinetec.key733dce53.model.PushNotificationMng;
import com.brinetec.key733dce53.model.Utils;

/**
 * Long-running service of the application: runs the push notifications (MQTT) while it lives, and
 * plays the sounds the screens bound to it ask for (message PLAY_SOUND_MESSAGE, obj = sound path).
 */
public class AppBackgroundService extends Service {
	private PushNotificationMng pushNotificationMng;

	/**
	 * Bound clients' messages are handled on the main thread, whatever thread delivers them.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code goes to the default Handler, which ignores it.
			if (msg.what == Utils.PLAY_SOUND_MESSAGE)
				AudioMng.playWelcomeSound((String) msg.obj);
			else
				super.handleMessage(msg);
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		pushNotificationMng = new PushNotificationMng(this);
		// Created, then started. It runs for as long as the service lives and is stopped in
		// onDestroy.
		pushNotificationMng.create(this);
		pushNotificationMng.start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept running, so push notifications keep arriving.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Stopped before the superclass teardown.
		pushNotificationMng.stop(this);
		super.onDestroy();
	}
}
