package com.brinetec.key733dce53.activities;

import android.app.Activity;

/**
 * Opens the state a push notification names (work in progress: signatures first).
 */
public class NotificationLaunchActivity extends Activity
{
}
