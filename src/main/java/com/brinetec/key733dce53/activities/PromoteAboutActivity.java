/*
 * Shows a promotional screen with a remote statistic and a "done" button that stays disabled until
 * a countdown ends. The countdown length comes from the remote info's payscreenduration. An inner
 * AsyncTask sleeps one second per step on a background thread and publishes each remaining count
 * to relabel the button. When the count reaches zero it sets canLeave and publishes 0, which
 * enables the button. Until then the back key is swallowed. A child result of 1 closes this screen
 * through the state machine.
 */
package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

public class PromoteAboutActivity extends Activity
{
    /**
     * Written by the timer task's background thread and read by onKeyDown on the UI thread; until
     * it turns true the back key is consumed and nothing else happens.
     */
    protected boolean canLeave = false;
    /**
     * Seconds still to wait; only the timer task's background thread writes it.
     */
    private int pendingExitSecs;
    protected GlobalState gs;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.promoteabout);

        gs = Utils.getApplication(this);

        TextView stats = (TextView)findViewById(R.id.stats);
        // A stat of -1 marks the value as missing and shows the "unavailable" string; any other
        // value is shown as its decimal text.
        if (gs.getRemoteInfo().stat != -1)
        {
            stats.setText(gs.getRemoteInfo().stat + "");
        }
        else
        {
            stats.setText(R.string.unavailable);
        }


        Button buttondone = (Button)findViewById(R.id.buttondone);
        // Stays disabled until the timer task publishes 0, so the screen cannot be dismissed early
        // by tapping.
        buttondone.setEnabled(false);
        buttondone.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        // Started after setContentView so that onProgressUpdate can find the button.
        new PendingExitTimerTask().execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode)
        {
            // Result code 1 from a child asks the state machine to finish this activity as well,
            // so the close cascades up the stack.
            case 1:
                Log.v("Make me Droid", "Cascade close: activity " + this);
                GlobalState gs = Utils.getApplication(this);
                gs.getStateMachine().finishActivityForResult(this);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // The back key is always consumed (true is returned) even while canLeave is false; only
        // other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (canLeave)
            {
                GlobalState gs = Utils.getApplication(this);
                gs.getStateMachine().backPressed(this,null);
            }
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean ret = super.dispatchTouchEvent(ev);
        // The framework's dispatch result is passed through UIManager, whose return value is what
        // the activity reports.
        return UIManager.handlePrimaryTouchEvent(ret, ev);
    }

    class PendingExitTimerTask extends AsyncTask<Void, Integer, Void>
    {


        /**
         * With a payscreenduration of 3 it publishes 3, 2 and 1 about a second apart, then 0; a
         * duration of 0 or less skips the loop and enables the button at once. An interrupt
         * returns early without setting canLeave or publishing 0, so the button stays disabled.
         */
        protected Void doInBackground(Void... params)
        {
            pendingExitSecs = gs.getRemoteInfo().payscreenduration;
            while (pendingExitSecs > 0)
            {
                publishProgress(pendingExitSecs);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    return null;
                }
                --pendingExitSecs;
            }

            // Set before the final publish so that back works by the time the button is enabled.
            canLeave = true;

            publishProgress(0);
            return null;
        }

        protected void onProgressUpdate(Integer... stepNumber)
        {
            int step = stepNumber[0];

            Button buttondone = (Button)findViewById(R.id.buttondone);
            if (step != 0)
            {
                // Shows the published step, not the shared field, which the background thread may
                // already have decremented.
                buttondone.setText(getString(R.string.promotewaitcount, step));
            }
            else
            {
                // Step 0 is published only after the countdown, so this branch runs once and
                // switches the label to the close text.
                buttondone.setEnabled(true);
                buttondone.setText(R.string.promoteclose);
            }
        }
    }
}
