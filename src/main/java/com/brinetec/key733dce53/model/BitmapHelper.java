package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key733dce53.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class BitmapHelper {

	/**
	 * Transforms a bitmap into a bitmap with faded edges.
	 */
	public static Bitmap fadingEdgesBitmap(Activity activity, Bitmap source, int squareSizeDp, int edgeSizePercent){ 
		if (source == null)
			return null;
		
		Bitmap smallSource;
		int w, h;
		// A squareSizeDp of 0 keeps the original size. Otherwise the longer side is capped at that
		// size and the ratio is kept. For example, 800x400 with a 200px cap becomes 200x100.
		// Images are never upscaled.
		if (squareSizeDp != 0){
			// First, resize the picture to the adequate size.
			int squareSize = Utils.convertDpToPx (activity, squareSizeDp);
			int newW, newH;
			if (source.getWidth() > source.getHeight()){
				newW = Math.min(source.getWidth(), squareSize);
				newH = source.getHeight() * newW / source.getWidth();
			}
			else {
				newH = Math.min(source.getHeight(), squareSize);
				newW = source.getWidth() * newH / source.getHeight(); 
			}
			smallSource = Bitmap.createScaledBitmap(source, newW, newH, true);
			w = smallSource.getWidth();
			h = smallSource.getHeight();
		} 
		else {
			smallSource = source;
			w = source.getWidth();
			h = source.getHeight();
		}
		
		Bitmap dest = null;
		try {
			dest = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			return source;
		}
		int pixels[] = new int[w * h];
		int destpixels[] = new int[w * h];
		
		// The edge size, as a percentage of the smaller side.
		int edgeSize; 
		// edgeSize is a percentage of the shorter side. For example, 200x100 at 10% gives 10px.
		if (w > h)
			edgeSize = (edgeSizePercent * h / 100);
		else
			edgeSize = (edgeSizePercent * w / 100);
	
		// Get pixels from the source
		smallSource.getPixels(pixels, 0, w, 0, 0, w, h);
	
		// Calculate new pixels
		int color, alpha;
		double distance;
		for(int j=0;j<h;j++){
			for(int i=0;i<w;i++){
				color = pixels[j*w + i];
				alpha = Color.alpha(color);
				
				// The comparisons are strict, so pixels at exactly edgeSize count as edge pixels.
				if (j > edgeSize && j < (h - edgeSize) && // Below the top band and above the bottom band ...
					i > edgeSize && i < (w - edgeSize)){ // AND right of the left band and left of the right band.
					
					// Inner pixels are copied unchanged.
					destpixels[j*w + i] = color;
					continue;
				}
				
				// How far the pixel lies into the edge band (corners use the distance to the corner point).
				distance = 0;
								
				// distance grows toward the outer border. In the top band distance is edgeSize -
				// j, so row 0 gets the full edgeSize and becomes fully transparent.
				if (j <= edgeSize){ // In the top band
					if (i <= edgeSize){ // In the top-left corner area.
						// Corners use the Euclidean distance, which rounds the fade into a quarter
						// circle.
						distance = Math.sqrt(Math.pow(edgeSize-i,2) + Math.pow(edgeSize-j,2));
					}
					else if (i >= (w - edgeSize)) { // In the top-right corner area.
						distance = Math.sqrt(Math.pow(edgeSize-(w-1-i),2) + Math.pow(edgeSize-j,2));
					}
					else // In the top band but not left/right corner area
						distance = edgeSize-j;
				}
				else if (j >= (h - edgeSize)){ // In the bottom band
					if (i <= edgeSize){ // In the bottom-left corner area.
						distance = Math.sqrt(Math.pow(edgeSize-i,2) + Math.pow(edgeSize-(h-1-j),2));
					}
					else if (i >= (w - edgeSize)){ // In the bottom-right corner area.
						distance = Math.sqrt(Math.pow(edgeSize-(w-1-i),2) + Math.pow(edgeSize-(h-1-j),2));
					}
					else // In the bottom band but not left/right corner area
						distance = edgeSize-(h-1-j);
				}
				else if (i <= edgeSize){ // In the left band, between the top and bottom bands.
					distance = edgeSize-i;
				}
				else if (i >= (w - edgeSize)){ // In the right band, between the top and bottom bands.
					distance = edgeSize-(w-1-i);
				} 
				
				// Calculation of new pixel value
				alpha = (int)(alpha * Math.max(edgeSize-distance,0.0) / edgeSize);
				
				// Apply alpha to the pixel
				destpixels[j * w + i] =  ((alpha & 0xff) << 24) | (color & 0x00ffffff);
				
			}
		}
	
		// Apply the pixels to the result bitmap
		dest.setPixels(destpixels, 0, w, 0, 0, w, h);
		return dest;
	}
	
	/**
	 * Gets a BitmapFactory.Options that contains information about how to resize a base picture of known dimensions to the
	 * desired dimensions through the inSampleSize option.
	 * The code looks for the smallest inSampleSize that brings the dominant side within the target size.
	 * Both dimensions use the same maximum size.
	 * 
	 * It DOES NOT actually retrieves any bitmap.
	 * @param baseInput the base input stream that represents the image
	 * @param maxSideSize the maximum dimension expected for a future bitmap.
	 * @return calculated options. null if the image bounds could not be decoded.
	 */
	protected static BitmapFactory.Options getResizedBitmapOptions(InputStream baseInput, int maxSideSize){
		return getResizedBitmapOptions(baseInput, maxSideSize, maxSideSize);
	}
	
	/**
	 * Gets a BitmapFactory.Options that contains information about how to resize a base picture of known dimensions to the
	 * desired dimensions through the inSampleSize option.
	 * The code looks for the smallest inSampleSize that brings the dominant side within the target.
	 * It DOES NOT actually retrieves any bitmap.
	 * @param baseInput the base input stream that represents the image
	 * @param maxWidth the maximum width expected for a future bitmap.
	 * @param maxHeight the maximum height expected for a future bitmap.
	 * @return calculated options. null if the image bounds could not be decoded.
	 */
	protected static BitmapFactory.Options getResizedBitmapOptions(InputStream baseInput, int maxWidth, int maxHeight){
		// Decoding bounds only reads the header. The stream is consumed, so the caller must reopen
		// it before the real decode.
		BitmapFactory.Options baseOptions = new BitmapFactory.Options();
		baseOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(baseInput, null, baseOptions);
		
		// An outWidth or outHeight of -1 means the header could not be decoded.
		if (baseOptions.outWidth == -1 || baseOptions.outHeight == -1)
			return null;
		
		int wIS = 1; // 0 has no meaning...
		int hIS = 1; // 0 has no meaning...
		// The integer ratios pick the dominant side. For example, 1000x500 with a 300 max steps
		// the sample size to 4, because 1000/3 = 333 is still above 300 and 1000/4 = 250 fits. An
		// image already within bounds keeps a sample size of 1.
		if ((baseOptions.outWidth / maxWidth) >= (baseOptions.outHeight / maxHeight) && baseOptions.outWidth > maxWidth){
			
			while ((baseOptions.outWidth / wIS) > maxWidth){ // Increase the sample size until the width fits in maxWidth
				wIS++;
			}
			hIS = wIS;
		}
		else if ((baseOptions.outHeight / maxHeight) > (baseOptions.outWidth / maxWidth) && baseOptions.outHeight > maxHeight){
			
			while ((baseOptions.outHeight / hIS) > maxHeight){ // Increase the sample size until the height fits in maxHeight
				hIS++;
			}
			wIS = hIS;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only inSampleSize is set. Both sides use the same factor, so the aspect ratio is kept.
		options.inSampleSize = wIS;
		return options;
	}
	
	/**
	 * Takes an original InputStream that points to an bitmap resource and an input options that contain elements
	 * describing how to resize the picture to smaller dimensions.
	 * @param baseInput the base input stream that represents the image
	 * @param options the options that will make the resize happen
	 * @return a PNG stream of the resized picture. null if any error is encountered.
	 */
	protected static InputStream getResizedBitmapISFromIS(Context context, InputStream baseInput, BitmapFactory.Options options){
		
		// Both the success path and the undecodable path close baseInput, but the exception path
		// does not.
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(baseInput, null, options);
			if (bitmap == null){ // the input was probably not Bitmap-parseable
				baseInput.close();
				return null;
			}
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 90 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, oStream);
			byte [] byte_arr = oStream.toByteArray();
			InputStream is = new ByteArrayInputStream(byte_arr);
			baseInput.close();
			return is;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes an original Bitmap resource and resizes it to smaller dimensions.
	 * @param sourceBitmap the base Bitmap that represents the image
	 * @param maxSideSize the maximum size of the side in pixels for the generated bitmap
	 * @return InputStream of a bitmap resized to dimensions. null if any error is encountered.
	 */
	public static InputStream getResizedBitmapISFromBitmap(Context context, Bitmap sourceBitmap, int maxSideSize){
		
		// Compress the bitmap into a byte array that can be read several times
		try {
			// The bitmap is encoded to bytes so that two independent streams can be made, one for
			// bounds and one for decoding.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			InputStream baseInput = new ByteArrayInputStream(baos.toByteArray());
			BitmapFactory.Options options = getResizedBitmapOptions(baseInput, maxSideSize);
			baseInput.close();
			if (options == null)
				return null;
			else {
				// Apply the options to get a resized bitmap from the original stream.
				baseInput = new ByteArrayInputStream(baos.toByteArray());
				InputStream is = getResizedBitmapISFromIS(context, baseInput, options);
				baseInput.close();
				return is;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Gets a compressed output stream from an original picture Uri
	 * @param context
	 * @param fileUri the file uri pointing to a picture to get compressed data out of.
	 * @param maxSideSize the maximum size of the sides that the picture can have while having a square dimension
	 * @return a stream of the optimized picture, or null.
	 */
	public static InputStream getResizedBitmapISFromUri(Context context, Uri fileUri, int maxSideSize){
		return getResizedBitmapISFromUri(context, fileUri, maxSideSize, maxSideSize);
	}
	
	/**
	 * Gets a compressed output stream from an original picture Uri
	 * @param context
	 * @param fileUri the file uri pointing to a picture to get compressed data out of.
	 * @param maxWidth the maximum width that the picture can have
	 * @param maxHeight the maximum height that the picture can have
	 * @return a stream of the optimized picture, or null.
	 */
	public static InputStream getResizedBitmapISFromUri(Context context, Uri fileUri, int maxWidth, int maxHeight){
		if (fileUri != null){
			
			InputStream baseInput;
			try { 
				baseInput = context.getContentResolver().openInputStream(fileUri);
				if (baseInput == null)
					return null;
				
				BitmapFactory.Options options = getResizedBitmapOptions(baseInput, maxWidth, maxHeight);
				baseInput.close();
				
				// Close and reopen the input stream
				baseInput = context.getContentResolver().openInputStream(fileUri);
				if (baseInput == null)
					return null;
				
				// options can be null for an undecodable image, and decodeStream then uses default
				// options.
				InputStream is = getResizedBitmapISFromIS(context, baseInput, options);
				baseInput.close();
				return is;
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns a Bitmap ready to have scaledown friendly methods applied to it from an InputStream definition for the bitmap.
	 * @param is InputStream that is the source of the bitmap to return.
	 * @return bitmap or null if any errors happened on the way or nothing is found in the input stream.
	 */
	public static Bitmap getBitmapFromInputStream(InputStream is){
		if (is == null)
			return null;
		else
			return BitmapFactory.decodeStream(is);
	}
	

	/**
	 * Saves a picture to be saved to standard location. Call from activity directly after a picture capture has completed successfully.
	 * @param context the activity calling the method
	 * @param sourceUri the uri of the captured picture
	 * @return the path in which the picture has been saved. If it failed, it will return null.
	 */
	public static String savePictureToStandardLocation(Context context, Uri sourceUri){
		String pictureStandardLocation;
		if (sourceUri == null){ // CASE : Activity got canceled.
			pictureStandardLocation = null;
		}
		else {
			// One way to get the file in which the picture has been saved when completing a capture.
			String[] projection = { MediaStore.Images.Media.DATA };
			// context must be an Activity. The file path is read before the SD card check; a URI
			// that the query can't answer gives null.
			Cursor cursor = ((Activity)context).managedQuery(sourceUri, projection, null, 
					null, null);
			if (cursor == null)
				return null;
			int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String sourcePath = cursor.getString(column_index_data);
						
			if (!Utils.SDCardNeededAndAccessible()){
				return null;
			}
			else {				
				Log.v("BrineTec", "Saving picture file to external picture storage.");
				try {  
					String ext = sourcePath.substring(sourcePath.lastIndexOf('.'));
					File sourceF = new File(sourcePath);
					
					// Build the destination path
					String currentDateTimeString = DateFormat.getDateTimeInstance().format(
					        new Date()).replaceAll("[:/]", "-");
					String fileName = context.getString(R.string.app_name)+" - "+ context.getString(R.string.picture) + " " + currentDateTimeString + ext;
					// Returns a path relative to external storage, like the audio variant does.
					// The file is moved, not copied.
					pictureStandardLocation = "/Pictures/"+fileName;
					String dirPath = Environment.getExternalStorageDirectory().getPath()+"/Pictures/";
					File dir = new File(dirPath);
					dir.mkdirs();
					
					// Move the file to the destination path
					String savePath = dirPath+"/"+fileName;
					if (!sourceF.renameTo(new File(savePath)))
						return null;
				} catch (Exception e){
					Log.e("BrineTec", "Failure while saving picture to SDCard.");
					e.printStackTrace();
					return null;
				}	
			}
		}
		return pictureStandardLocation;
	}

}
