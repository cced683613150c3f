/*
 * Moves a video, given by its content Uri, from the file path MediaStore reports for it into the
 * public Movies folder on external storage. The new name joins the app name, a localized "video"
 * label and the current date and time. The result is a path starting at the Movies folder name, or
 * null when the Uri is null, the query returns no cursor, storage is not mounted, or the move
 * fails.
 */
package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key733dce53.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings("deprecation") // For managedQuery

public class VideoMng {
    public static String saveVideoToStandardLocation(Context context, Uri videoUri){
        String savedVideoPath = null;
          
    	
    	if(videoUri != null){
            String[] projection = {MediaStore.Video.Media.DATA};
            // The context must be an Activity, because managedQuery ties the cursor's lifecycle to
            // that activity.
            Cursor cursor = ((Activity) context).managedQuery(videoUri, projection, null, null, null);
            if (cursor == null)
                return null;
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            // Only the first row is read, and its DATA column gives the current file path.
            cursor.moveToFirst();
            String oldFilePath = cursor.getString(column_index_data);
        	
        	// Without mounted external storage the file is left where it is and null is returned.
        	if(Utils.SDCardNeededAndAccessible()){
    	        Log.v("BrineTec", "Saving video file to external video storage.");
    	        
    	        try{
        	        // Keeps the extension with its dot, e.g. "/x/VID_1.mp4" gives ".mp4"; a path
        	        // with no dot throws, and the catch below turns that into null.
        	        int index = oldFilePath.lastIndexOf('.');
        	        String oldFileExt = oldFilePath.substring(index);
        	        
        	        File oldFile = new File(oldFilePath);

        	        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance();
        	        // Colons and slashes in the formatted date are replaced because they are not
        	        // allowed in file names on many storage file systems.
        	        String currentDateString = dateFormat.format(new java.util.Date()).replaceAll("[:/]", "-");
        	        
        	        String newFilename = context.getString(R.string.app_name) + " - " + context.getString(R.string.video) + " " + currentDateString + oldFileExt; 
        	        
        	        // The returned path is relative to the external storage root, not the full
        	        // path used for the move.
        	        savedVideoPath = "/" +  Environment.DIRECTORY_MOVIES + "/" + newFilename;
    	        
        	        String newSaveFilePath = Environment.getExternalStorageDirectory().getPath() +  "/" + Environment.DIRECTORY_MOVIES + "/"; 
        	        
        	        File saveDir = new File(newSaveFilePath);
        	        saveDir.mkdirs();
        	        
        	        // newSaveFilePath already ends with "/", so the full path holds "//", which
        	        // the file system reads as a single separator.
        	        newSaveFilePath += "/" + newFilename;
        	        
        	        // A failed move returns null, like any other failure.
        	        if (!oldFile.renameTo(new File(newSaveFilePath)))
        	        	savedVideoPath = null;
    	        }
    	        catch(Exception e){
    	        	Log.e("BrineTec", "Failure while saving video to SDCard.");
    	        	e.printStackTrace();
    	        	savedVideoPath = null;
    	        }
        	}
    	}
    	
    	return savedVideoPath;
    }
}
