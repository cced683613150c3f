package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key733dce53.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class AudioMng {
	/**
	 * Only one welcome player is kept. stopWelcomeSound releases whichever one was created last.
	 */
	private static MediaPlayer welcomeMediaPlayer = null;
	
	/**
	 * Errors such as a bad path are logged and swallowed, so no sound plays and the caller is not
	 * told.
	 */
	public static void playWelcomeSound(String welcomeSound){
		Log.v("BrineTec", "Playing welcome sound");
		// A player still kept from an earlier call is released first.
		stopWelcomeSound();
		try {
			welcomeMediaPlayer = new MediaPlayer();
			welcomeMediaPlayer.setDataSource(welcomeSound);
			welcomeMediaPlayer.prepare();
			welcomeMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopWelcomeSound(){
		if (welcomeMediaPlayer != null){
			// Set to null after release so a second stop call does nothing.
			welcomeMediaPlayer.release();
			welcomeMediaPlayer = null;
		}
	}

	public static void savePushNotificationSound(Context context, String soundPath){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pushNotificationSound", soundPath);
		editor.commit();
	}
	
	public static String getPushNotificationSound(Context context){
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context),Activity.MODE_PRIVATE);
		// An empty string means no sound is configured.
		return settings.getString("pushNotificationSound", "");
	}
	
	public static void playPushNotificationSoundFromSettings(Context context){
		String soundPath = getPushNotificationSound(context);
		// Skips playback when no sound has been saved.
		if (!soundPath.equals("")){
			Log.v("BrineTec", "Playing push notification sound");
			try {
				// This player is not kept anywhere; it releases itself when the sound ends.
				MediaPlayer mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.setDataSource(soundPath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves a new sound that needs to be saved to standard location on the SDCard.
	 * Call from activity directly after an audio record has completed successfully.
	 * WARNING : Manages an activity CANCELED case when data is null, but does NOT manage all corner cases for content received.
	 * 		Make sure content has been received successfully prior to this call.
	 * @param context the activity calling the method
	 * @param data the uri of the sound content received by the activity.
	 * @return the path in which the sound has been saved. If it failed, it will return null.
	 */
	public static String saveAudioToStandardLocation(Context context, String data){
		// Returns a path relative to external storage, such as "/Music/<name>", not an absolute
		// path. Returns null on cancel, when the SD card is unavailable, or on any exception.
		String audioStandardLocation;
		if (data == null){ // CASE : Activity got canceled. The content will be null in this scenario!
			audioStandardLocation = null;
		}
		
		else if (!Utils.SDCardNeededAndAccessible()){
			audioStandardLocation = null;
		}
		else {
			// Prepare things to save in memory, on the SD card.
			Uri fileURI = Uri.parse(data);
			
			Log.v("BrineTec", "Saving audio file to external music storage.");
			try { // Move the real file to the standard storage location
				// First, get the real URL of the file that's been saved by the recorder.
				String sourcePath = getRealAudioPathFromURI((Activity)context, fileURI);
				// The extension is taken from the last '.' in the source path. A path without a
				// dot throws and leads to a null return.
				String ext = sourcePath.substring(sourcePath.lastIndexOf('.'));
				File sourceF = new File(sourcePath);
				
				// Build the destination path
				String currentDateTimeString = DateFormat.getDateTimeInstance().format(
				        new Date()).replaceAll("[:/]", "-");
				String fileName = context.getString(R.string.app_name)+" - "+context.getString(R.string.record)+" "+currentDateTimeString+ext;
				audioStandardLocation = "/Music/"+fileName;
				String dirPath = Environment.getExternalStorageDirectory().getPath()+"/Music/";
				File dir = new File(dirPath);
				dir.mkdirs();
				
				// Move the file to the destination path
				String savePath = dirPath+"/"+fileName;
				// The file is moved, not copied, so the recorder's original location no longer
				// holds it. A failed move returns null.
				if (!sourceF.renameTo(new File(savePath)))
					return null;
			} catch (Exception e){
				Log.e("BrineTec", "Failure while saving audio record to SDCard.");
				e.printStackTrace();
				return null;
			}	
		}
		return audioStandardLocation;
	}
	
	/* Gets the real path to get the record
	 * 
	 * Works well when an app calls for an audio-record via Intent.
	 *  
	 * @param activity the Activity where we are being called
	 * @param contentUri the file path to the audio file
	 * @return the file path in String
	 */
	private static String getRealAudioPathFromURI(Activity activity, Uri contentUri)
	{
		String [] proj={MediaStore.Audio.Media.DATA};
		// Reads the first row of the DATA column, which holds the file path on disk.
		Cursor cursor = activity.managedQuery( contentUri, proj, null, null,null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
}
