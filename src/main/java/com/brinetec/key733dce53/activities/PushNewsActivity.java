/*
 * Hosts a configured free-layout state, looked up from the "stateid" intent extra, whose main
 * control supplies the whole content view. The control is given a data source item and, when the
 * state names a data source and the control supports it, a DataSourceMng; the layout is then built
 * and the read started. The item comes from the saved bundle, the pushed news item or the item
 * browsed to. Once built, the activity registers with the state machine, which receives back
 * presses and child results. A restart broadcast makes it close itself. As a ControlCapableState
 * it exposes its main control to the state machine.
 */
package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.controls.ct.DynamicListCT;
import com.brinetec.key733dce53.controls.ct.FreeLayoutCT;
import com.brinetec.key733dce53.model.AnimationMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.MMDDownloadManager;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

public class PushNewsActivity extends Activity implements StateMachine.ControlCapableState
{
    protected Configuration config;
    protected Configuration.FreeLayoutState currentState;
    private GlobalState gs;
    private ControlCT mainControlCT;
    /**
     * Registered only once the main control exists; onDestroy unregisters it under the same
     * condition.
     */
    Receiver broadcastReceiver;
    /**
     * Kept in a field and saved to the bundle so that a recreated activity shows the same item
     * rather than whatever the global state holds at that time.
     */
    DataSourceMng.DataSourceItem dsi = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        gs = Utils.getApplication(this);
        config = gs.getConfiguration();

        // Recover current state from state id
        String stateId = getIntent().getStringExtra("stateid");
        // The cast requires the id to name a FreeLayoutState (or a subclass such as
        // PushNewsState); any other state type throws ClassCastException here.
        currentState = (Configuration.FreeLayoutState) config.getStateFromId(stateId);

        // Without a main control the activity never sets a content view or registers its receiver,
        // so onDestroy and the instance state calls skip both.
        if (currentState.mainControl == null)
        {
            Log.e("Make me Droid", "Free layout activity: no main control found");
            return;
        }

        mainControlCT = currentState.mainControl.makeCT(this);

        if (savedInstanceState != null)
        {
            // On recreation the item saved by onSaveInstanceState is used instead of the global
            // one.
            dsi = (DataSourceMng.DataSourceItem) savedInstanceState.getSerializable("dsi");
        }
        else
        {
            // A push news screen shows the pushed news; another screen the item of the control that browsed to it.
            dsi = (currentState instanceof Configuration.PushNewsState) ? gs.getPushNewsDataSourceItem() : gs.getDataSourceItem();
        }
        mainControlCT.setDataSourceItem(dsi);

        // A state with a data source hands its manager to the main control before the layout (which then waits for the data), and the read starts after it.
        FreeLayoutCT freeLayoutCT = (currentState.datasource != null && mainControlCT instanceof FreeLayoutCT) ? (FreeLayoutCT) mainControlCT : null;
        DynamicListCT dynamicListCT = (currentState.datasource != null && mainControlCT instanceof DynamicListCT) ? (DynamicListCT) mainControlCT : null;
        if (freeLayoutCT != null) freeLayoutCT.setDataSourceManager(new DataSourceMng(this, currentState.datasource, freeLayoutCT));
        if (dynamicListCT != null) dynamicListCT.setDataSourceManager(new DataSourceMng(this, currentState.datasource, dynamicListCT));

        // The saved bundle is passed so the control can restore its own state while building its
        // layout.
        mainControlCT.initLayout(null,savedInstanceState);
        if (freeLayoutCT != null) freeLayoutCT.readDataSource();
        if (dynamicListCT != null) dynamicListCT.readDataSource();
        // The header and footer looked up below are found inside the control's view, so this must
        // come before the CustomizationHelper calls.
        setContentView(mainControlCT.getView());

        // The state machine is told about the new state only after the content view is set.
        gs.getStateMachine().notifyNewState(this, currentState);
        CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
        CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
        broadcastReceiver = new Receiver();
		// Any broadcast with the restart action closes this activity through the Receiver below.
		registerReceiver(broadcastReceiver, new IntentFilter(Utils.restartBCastMsg));
        AnimationMng.activityStarting(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        GlobalState gs = Utils.getApplication(this);

        AnimationMng.activityExited(this);

        // Every result goes to the state machine first; the switch below only adds the cascade
        // close.
        gs.getStateMachine().handleActionResult(this, requestCode, resultCode, data);

        switch (resultCode)
        {
            case 1:
                Log.v("Make me Droid", "Cascade close: activity " + this);
                // Pending downloads are cancelled before this activity is finished along with its
                // child.
                MMDDownloadManager.cancel();
                gs.getStateMachine().finishActivityForResult(this);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            GlobalState gs = Utils.getApplication(this);
            // Back is always consumed here; the state machine gets the current state and decides
            // where to go.
            gs.getStateMachine().backPressed(this,currentState);
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("BrineTec", "FreeLayoutActivity is being destroyed");
        if (mainControlCT == null)
            return;
        // The control is released before the receiver is unregistered; both were set up in
        // onCreate only when a main control existed.
        mainControlCT.release();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean ret = super.dispatchTouchEvent(ev);
        return UIManager.handlePrimaryTouchEvent(ret, ev);
    }

    @Override
    public ControlCT getMainControl()
    {
        return mainControlCT;
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stored even when onCreate returned early, in which case dsi is still null.
        savedInstanceState.putSerializable("dsi", dsi);
        if (mainControlCT != null)
            mainControlCT.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only the control's own state is restored here; dsi was already read from the same bundle
        // in onCreate.
        if (mainControlCT != null)
            mainControlCT.onRestoreInstanceState(savedInstanceState);
    }





    private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            // Closes through the same state machine call used for the cascade close.
            gs.getStateMachine().finishActivityForResult(PushNewsActivity.this);
        }
    }


}
