package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Intent;

import com.brinetec.key733dce53.R;

public class AnimationMng {
	
	/**
	 * Called before a new screen is launched. 
	 * We prepare the animations to run on that specific screen.
	 * @param launchingActivity the activity that calls the new activity.
	 * @param launchingIntent the intent for the new activity.
	 * @param action original action that calls the new activity.
	 */
	public static void beforeLaunchingScreen(Activity launchingActivity, Intent launchingIntent, Action action){
		// type() is null for an invalid action, so the action must have been parsed as valid
		// before this call.
		if (action != null && action.type().equals("state")){
			String goAnim = action.param(1);
			launchingIntent.putExtra("goanim", goAnim);
			String backAnim = action.param(2);
			launchingActivity.getIntent().putExtra("backanim", backAnim);
		}
	}
	
	/**
	 * Called when an activity starts.
	 * Runs the "go" animation stored in the intent extras, if any.
	 */
	public static void activityStarting(Activity activity){
		String goAnim;
		// With no extras the default animation is used.
		if (activity.getIntent().getExtras() == null) // Sometimes, we won't receive enough information about the intent..
			setAnimation(activity, null);
		else {
			goAnim = activity.getIntent().getExtras().getString("goanim");
			setAnimation(activity, goAnim);
		}
	}
	
	/**
	 * Called when an activity exits.
	 * Runs the "back" animation stored in the intent extras, if any.
	 */
	public static void activityExited(Activity activity){
		String backAnim;
		if (activity.getIntent().getExtras() == null) // Sometimes, we won't receive enough information about the intent..
			setAnimation(activity, null);
		else {
			// Reads the "backanim" stored on this activity's intent when it launched another
			// screen.
			backAnim = activity.getIntent().getExtras().getString("backanim");
			setAnimation(activity, backAnim);
		}
	}
	
	protected static void setAnimation(Activity activity, String animation){
		// Resetting first means an unknown or null name ends up with the default animation.
		Utils.setActivityAnimation(activity, 0, 0); // Reset to the default animation.
		
		if (animation != null){
			if (animation.equals("fade")) // Simple fade
				Utils.setActivityAnimation(activity, R.anim.fadein, R.anim.fadeout);
			
			if (animation.equals("slideleft")) // Slide to the left
				Utils.setActivityAnimation(activity, R.anim.slideinright, R.anim.slideoutleft);
			else if (animation.equals("slideright")) // Slide to the right
				Utils.setActivityAnimation(activity, R.anim.slideinleft, R.anim.slideoutright);
			
			else if (animation.equals("zoomin")) // Zoom in on the entering activity
				Utils.setActivityAnimation(activity, R.anim.zoomenter, 0);
			else if (animation.equals("zoomout")) // Zoom out on the exiting activity
				Utils.setActivityAnimation(activity, 0, R.anim.zoomexit);
		}
	}
}
