package com.brinetec.key733dce53.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service (work in progress: signatures first).
 */
public class AppBackgroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
