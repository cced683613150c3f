/*
 * Starts AppBackgroundService and runs AdsMng.airpushInit whenever a broadcast reaches this
 * receiver, without opening any activity.
 */
package com.brinetec.key733dce53;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.services.AppBackgroundService;

public class BootReceiver extends BroadcastReceiver
{
   /**
    * The intent's action is not checked, so any broadcast delivered here triggers both steps.
    */
   @Override
   public void onReceive(Context context, Intent intent) 
   {
      //Start background service
      context.startService(new Intent(context, AppBackgroundService.class));
      
      //Initialize Airpush
      AdsMng.airpushInit(context);     
   }
}
