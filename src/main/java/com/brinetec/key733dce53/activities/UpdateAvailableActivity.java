package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brinetec.key733dce53.MyeAppMainActivity;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.UpdateService;
import com.brinetec.key733dce53.model.Utils;

/**
 * Offers the configuration update found by UpdateService. Accepting downloads the new
 * configuration and its newer resources, activates them and restarts the app on them; declining
 * closes the screen and leaves the app as it is.
 */
public class UpdateAvailableActivity extends Activity
{
    protected GlobalState gs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.updateavailable);

        gs = Utils.getApplication(this);

        Button buttonaccept = (Button)findViewById(R.id.buttonaccept);
        buttonaccept.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Both buttons are disabled at once, so a second tap cannot start a second
                // download and the screen cannot be declined halfway through.
                findViewById(R.id.buttonaccept).setEnabled(false);
                findViewById(R.id.buttondecline).setEnabled(false);
                ((TextView)findViewById(R.id.updatetext)).setText(R.string.updatedownloading);
                new UpdateTask().execute();
            }
        });

        Button buttondecline = (Button)findViewById(R.id.buttondecline);
        buttondecline.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Closes the open screens, clears the application state so the new configuration is read, and
     * starts the app again.
     */
    void restartApplication()
    {
        Log.v("Make me Droid", "Restarting application on the updated configuration");
        // The broadcast closes listening screens before the state is cleared. The main activity
        // then starts in a new task, and this screen goes last.
        sendBroadcast(new Intent(Utils.restartBCastMsg));
        Utils.resetInitState();
        Intent intent = new Intent(this, MyeAppMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches and activates the update off the main thread.
     */
    class UpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        protected Boolean doInBackground(Void... params)
        {
            UpdateService updateService = gs.getUpdateInfo();
            // The first failing step returns false; the configuration is activated only after
            // every download succeeded.
            if (!updateService.fetchConfigurationFile())
                return false;
            // Resources are fetched by index 0 to size − 1; an empty list fetches none.
            for (int i = 0; i < updateService.updatedResources.size(); i++)
            {
                if (!updateService.fetchResource(i))
                    return false;
            }
            return updateService.activateUpdatedConfiguration();
        }

        protected void onPostExecute(Boolean done)
        {
            // Runs on the main thread, so the views can be touched here.
            if (done)
            {
                restartApplication();
            }
            else
            {
                Log.e("Make me Droid", "Update failed");
                ((TextView)findViewById(R.id.updatetext)).setText(R.string.updatefailed);
                // Accept stays disabled after a failure, so leaving is the only choice.
                findViewById(R.id.buttondecline).setEnabled(true);
            }
        }
    }
}
