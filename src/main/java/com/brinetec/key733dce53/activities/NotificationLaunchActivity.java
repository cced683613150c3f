package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.os.Bundle;

import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.Utils;

/**
 * Opened by a tap on a push notification: opens the state its "actionurl" extra names
 * ("state:<id>") through the state machine, setting the application up first when it is not
 * running, then goes away.
 */
public class NotificationLaunchActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GlobalState gs = Utils.getApplication(this);
        // No layout is set. The screen only hands the extra to the state machine and finishes in
        // onCreate, so it is never shown.
        gs.getStateMachine().browse(this, getIntent().getStringExtra("actionurl"), null, null, null);
        finish();
    }
}
