package com.brinetec.key733dce53;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.Utils;
import com.brinetec.key733dce53.services.AppBackgroundService;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivity extends Activity
{
   /** Messenger for communicating with the service. */
   Messenger mService = null;
   Configuration config = null;
   /** Ends the first splash; cancelled when the activity is destroyed before it runs. */
   Timer splashScreenTimer = null;
   
   /** Class for interacting with the main interface of the service. */
   private ServiceConnection mConnection = new ServiceConnection() 
   {
       // The Timer is only scheduled here, so the first splash never ends if the service never
       // connects.
       public void onServiceConnected(ComponentName className, IBinder service) 
       {
           // This is called when the connection with the service has been
           // established, giving us the service object we can use to
           // interact with the service.  We are communicating with the
           // service using a Messenger, so here we get a client-side
           // representation of that from the raw IBinder object.
           mService = new Messenger(service);

           //Send a sound play message
           if(!config.customization.welcome.sound.equals(""))
           {
              try
              {
                 String soundPath = Utils.getAppConfigurationFolder(getString(R.string.app_key)) + "/" + config.customization.welcome.sound;
                 Message msg = Message.obtain(null, Utils.PLAY_SOUND_MESSAGE, soundPath);
                 mService.send(msg);
              }
              catch (RemoteException e)
              {
              }
           }
           
           //Set first timer
           splashScreenTimer = new Timer();
           // Duration is in seconds; 3 gives 3 * 1000 = 3000 ms. The int product overflows past
           // about 2147483 seconds.
           splashScreenTimer.schedule(new SplashTimer(), 
                                      config.customization.welcome.screen1Duration * 1000);
       }

       // The timer scheduled on connect keeps running; only mService is cleared.
       public void onServiceDisconnected(ComponentName className) 
       {
           // This is called when the connection with the service has been
           // unexpectedly disconnected -- that is, its process crashed.
           mService = null;
       }
   };

   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // When this check fails, config stays null, the service is never bound and only the dialog
      // is shown.
      if(!Utils.SDCardNeededAndAccessible())
      {
         // No MMC, show a message and close
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(R.string.mmc_not_found).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 MyeAppMainActivity.this.finish();
             }
         });
         AlertDialog alert = builder.create();
         alert.show();                                
      }
      else
      {
         // Must precede setContentView, or requestWindowFeature throws.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.main);

         // config must be set before bindService below, since onServiceConnected reads it.
         GlobalState gs = Utils.getApplication(this);
         config = gs.getConfiguration();
         
         //Welcome screen is ready
         System.out.println("Main activity: ready to show welcome screen");
         
         Utils.setConfigIconToImage(this, config.welcome.picture, (ImageView)findViewById(R.id.welcomepicture), false);

         //Do airpush initialization
         AdsMng.airpushInit(this);

         if(config.welcome.bgcolor != null)
         {
            View welcomebg = findViewById(R.id.welcomebg);
            try
            {
               // A bad color string keeps the layout's own background instead of crashing.
               welcomebg.setBackgroundColor(Color.parseColor(config.welcome.bgcolor));
            }
            catch (IllegalArgumentException e) 
            {
            }
         }   
      
         // Bind to the service
         bindService(new Intent(this, AppBackgroundService.class), mConnection, 0);
      }
   }
   

   
   @Override
   public void onDestroy() 
   {
      // unbindService throws IllegalArgumentException when nothing was bound, as on the
      // missing-storage path.
      try 
      {
         if (mConnection != null) 
         {
            // Detach our existing connection.
            unbindService(mConnection);
            // Cleared so a second onDestroy skips unbinding.
            mConnection = null;
         }
      } 
      catch (IllegalArgumentException e) 
      {
         e.printStackTrace();
      }
      if (splashScreenTimer != null)
         splashScreenTimer.cancel();

      super.onDestroy();
   }
   
   
   /**
    * Runs on the Timer's background thread, not the UI thread.
    */
   protected class SplashTimer extends TimerTask
   {
      @Override
      public void run() 
      {
         GlobalState gs = Utils.getApplication(MyeAppMainActivity.this);
         String welcomeText = gs.getConfiguration().welcome.text;
         // A null or empty welcome text skips the second splash and this activity is not finished.
         if(welcomeText == null || welcomeText.equals(""))
         {
            gs.getStateMachine().start(MyeAppMainActivity.this);
            Log.v("BrineTec","Exiting first splash timer task");
         }
         else
         {
            Intent intent = new Intent(MyeAppMainActivity.this, MyeAppMainActivitySecondSplash.class);
            Log.v("BrineTec","Launching second splash");
            startActivity(intent);
            // Finished so Back does not return to the first splash.
            finish();
         }
      }
   }   
}
