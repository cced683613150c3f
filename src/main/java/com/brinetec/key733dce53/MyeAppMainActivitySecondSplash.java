/*
 * Shows the second welcome screen with the configured welcome text and optional colors, then
 * starts the GlobalState state machine once a configured delay passes. onCreate puts a SplashTimer
 * task on the Timer held in splashScreenTimer, and onDestroy cancels that same Timer, so the task
 * fires only while the activity is still alive.
 */
package com.brinetec.key733dce53;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivitySecondSplash extends Activity
{
   /** Starts the state machine once the second splash expires. */
   private Timer splashScreenTimer;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      //Show the second welcome screen and launch its timer
      System.out.println("Main activity second: showing second splash");
      // requestWindowFeature has to come before setContentView, or the platform throws once
      // content has been added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.mainsecond);

      GlobalState gs = Utils.getApplication(this);
      Configuration config = gs.getConfiguration();

      TextView welcometext = (TextView)findViewById(R.id.welcometext);
      welcometext.setText(config.welcome.text);
      if(config.welcome.textcolor != null)
      {
         try
         {
            // A bad text color only drops the shadow; the text still shows.
            welcometext.setShadowLayer(1.5f, 0, 0, Color.parseColor(config.welcome.textcolor));
         }
         catch (IllegalArgumentException e) 
         {
         }
      }
      
      // When the background color is missing or unparsable, the layout keeps its own background.
      if(config.welcome.bgcolor != null)
      {
         View welcomebg = findViewById(R.id.welcomebg);
         try
         {
            welcomebg.setBackgroundColor(Color.parseColor(config.welcome.bgcolor));
         }
         catch (IllegalArgumentException e) 
         {
         }
      }   

      splashScreenTimer = new Timer();
      // The configured duration is in seconds, so a screen2Duration of 3 gives a 3000 ms delay;
      // the task then runs on the Timer's own thread, not the UI thread.
      splashScreenTimer.schedule(new SplashTimer(), 
                                 config.customization.welcome.screen2Duration * 1000);
   }

   @Override
   public void onDestroy()
   {
      // Leaving before the splash expires cancels its timer, so the state machine doesn't start.
      splashScreenTimer.cancel();
      super.onDestroy();
   }
   
   
   protected class SplashTimer extends TimerTask
   {
      @Override
      public void run() 
      {
         GlobalState gs = Utils.getApplication(MyeAppMainActivitySecondSplash.this);
         // Unlike the first splash screen, this activity does not call finish after starting the
         // state machine.
         gs.getStateMachine().start(MyeAppMainActivitySecondSplash.this);
         Log.v("BrineTec","Exiting second splash timer task");
      }
   }   
}
