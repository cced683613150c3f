/*
 * Static helpers for an Android app that keeps its downloaded files in a hidden folder on external
 * storage. They cover building paths, loading images from that folder, copying and deleting files,
 * keeping a persistent device id, fetching remote text or XML into byte buffers, and a one-time
 * setup of the app's global state. Paths nest as getRootFolder, then getAppConfigurationFolder,
 * then the fixed config file name, and the image helpers resolve relative names against the
 * configuration folder. The static fields deviceId, appInitialized, sharedPrefKey, appFilesDir and
 * updateService are shared by all callers. getApplication fills them once, until resetInitState or
 * _terminateApplication clears the flag.
 */
package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.parsers.ConfigParser;
import com.brinetec.key733dce53.services.AppBackgroundService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Utils {
	public static final String   restartBCastMsg = "com.brinetec.Restart";
	public static final int PLAY_SOUND_MESSAGE = 1;
	
	private static final boolean useSDCard = true;
	
	private static String sharedPrefKey = null;
	/**
	 * Stays empty until retrieveDeviceId runs, so getDeviceId returns "" before that.
	 */
	private static String deviceId = "";
	/**
	 * Guard for getApplication: once it is true, later calls skip setup and return the existing
	 * GlobalState.
	 */
	private static boolean appInitialized = false;
	private static String appFilesDir = "";
	
	/**
	 * Created by getApplication; _terminateApplication cancels it when it has been set, but does
	 * not reset it to null.
	 */
	private static UpdateService updateService = null;
	
	// functions prior to init

	public static String getRootFolder(){
    	// Returns an absolute path with no trailing separator; getAppConfigurationFolder adds the
    	// separators around the app key.
    	return Environment.getExternalStorageDirectory().getAbsolutePath()+"/.brinetec";
    }
    
    public static String fileExtension(String inputString){
    	String extension;
    	

		// Takes everything from the last dot, including the dot; a string with no dot makes
		// lastIndexOf return -1, so substring throws StringIndexOutOfBoundsException.
		extension = inputString.substring(inputString.lastIndexOf("."));

 
    	// Strips a query string, e.g. "img.png?v=2" gives ".png?v=2" at first and then ".png".
    	if(extension.indexOf("?") > -1){
    		extension = extension.substring(0, extension.indexOf("?"));
    	}
    	
    	// Strips URL-escaped trailing text, e.g. ".jpg%20copy" becomes ".jpg".
    	if(extension.indexOf("%") > -1){
    		extension = extension.substring(0, extension.indexOf("%"));
    	}
    	return extension;
    }
    
    public static int getScreenWidth(Activity activity){
		
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	// getMetrics fills the object passed in, so the width is read from it afterwards, in
    	// pixels of the default display.
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	return displaymetrics.widthPixels;
    	
    }
    
    public static int getScreenHeight(Activity activity){
		
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	return displaymetrics.heightPixels;
    	
    }

    /**
     * Clearing the flag makes the next getApplication call run the full setup again.
     */
    public static void _terminateApplication(){
    	
    	if(updateService != null){
    		updateService.cancel();
    	}
    	

    	
    	appInitialized = false;
    	
    }
    
    public static Bitmap getBitmapFromPath(Activity activity, String imgPath){

    	Bitmap bitmap = null;
    	
    	// An empty path returns null without touching the file system; a null path throws
    	// NullPointerException here.
    	if(!imgPath.equals("")){
		    String appkey = activity.getString(R.string.app_key);
		    
		    // E.g. app key K and "icons/a.png" resolve to <external
		    // storage>/.brinetec/K/icons/a.png.
		    String filePath = getAppConfigurationFolder(appkey) + imgPath;
		    File imgFile = new File(filePath);

            if(imgFile.exists()){
            	// decodeFile can still return null for a file that is not a decodable image.
            	bitmap = BitmapFactory.decodeFile(filePath);
            }
    	}
    	
    	return bitmap;
    
    }
    
    public static Uri getBitmapUriFromPath(Activity activity, String imgPath){
    	
    	Uri uri = null;
    	
    	if(!imgPath.equals("")){
		    String appkey = activity.getString(R.string.app_key);
		    String filePath = getAppConfigurationFolder(appkey) + imgPath;
		    File imgFile = new File(filePath);

            if(imgFile.exists()){
            	uri = Uri.fromFile(imgFile);
            }
    	}
    	
    	return uri;
    
    }
        
    public static void setConfigIconToImage(Context context, String imgPath, ImageView imageView, boolean useFading){
    	try{
	    	// An empty path, a missing file or an undecodable file leaves the ImageView untouched.
	    	if(!imgPath.equals("")){
			    String appkey = context.getString(R.string.app_key);
			    
			    String filePath = getAppConfigurationFolder(appkey) + imgPath;
			    File imgFile = new File(filePath);
			    
			    if(imgFile.exists()){
			
				    Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
	
				    if(myBitmap != null){
				    	if(!useFading) imageView.setImageBitmap(myBitmap);
				    	else {
				    		// The fading branch casts the context to Activity, so any other
				    		// Context throws ClassCastException here; that is not caught.
				    		imageView.setImageBitmap(BitmapHelper.fadingEdgesBitmap((Activity) context, myBitmap, 0, 20));
				    	}
				
				    }
			    }
	    	}
    	}
    	catch(OutOfMemoryError err){
    		// Only OutOfMemoryError is handled: the view gets a transparent background and keeps
    		// whatever image it already showed.
    		imageView.setBackgroundColor(Color.TRANSPARENT);
    		Log.e( "BrineTec", "Out of memory error while setting icon." );
    		err.printStackTrace();
    	}
    		
    }	
	
	public static  boolean SDCardNeededAndAccessible(){
		// True only in the MEDIA_MOUNTED state, i.e. readable and writable; read-only or removed
		// storage gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	} 
	
    public static String getAppConfigurationFolder(String appkey){
    	
    	String root = Utils.getRootFolder();
    	
	    // The trailing separator lets callers append relative file names directly.
	    return root + File.separator + appkey + File.separator;
    	
    }
    
    public static boolean updatedConfigurationExists(String appkey){
    	
    	File updatedXmlConfig = new File(Utils.getUpdatedAppConfigFile(appkey));
    	return updatedXmlConfig.exists();
    }
    
    public static String getUpdatedAppConfigFile(String appkey){
    	
	    // updatedConfigurationExists and getApplication both use this single fixed path for the
	    // downloaded configuration.
	    return getAppConfigurationFolder(appkey) + "MyeAppConfig.xml";
    	
    }   
    
    public static boolean copyFile(File in, File out) 
    throws Exception {
    	boolean ret = true;
    	
    	// Creates missing parent folders and ignores the result; an output File with no parent
    	// path gives a null parent and throws NullPointerException.
    	out.getParentFile().mkdirs();
    	
        FileInputStream fis  = new FileInputStream(in);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks. An output that can't be opened, or a read or write error,
            // returns false instead of throwing; opening the input can still throw.
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } 
        catch (Exception e) {
        	ret = false;
            System.err.println(e);
        }
        finally {
            // close can itself throw IOException, which then propagates to the caller.
            if (fis != null) fis.close();
            if (fos != null) fos.close();
        }
        
        return ret;
    }       
    
    /**
     * Deletes depth-first, because a directory must be empty before delete succeeds; the first
     * failure throws and leaves the remaining entries in place.
     */
    public static void deleteFileRecursive(File fileOrDirectory) throws java.io.IOException {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFileRecursive(child);			

        if (!fileOrDirectory.delete()) {
	        throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
	    }
    }
    
    /**
     * Resolves the id in a fixed order and stores it, so later runs reuse the same value even when
     * it was random: first the saved preference, then ANDROID_ID, then a random UUID when that is
     * empty. When ANDROID_ID equals the one listed constant, the telephony device id is used
     * instead, again falling back to a UUID.
     */
    public static void retrieveDeviceId(Context context){
    	SharedPreferences settings = context.getSharedPreferences(getSharedPrefsKey(context), Context.MODE_PRIVATE);
    	deviceId = settings.getString("deviceID", null);
        
        if(deviceId == null || deviceId.equals("")){
        	deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


    	    if(deviceId == null || deviceId.equals("")){
    	    	deviceId  = java.util.UUID.randomUUID().toString();
    	    }
    	    else if(deviceId.equals("9774d56d682e549c")){
       	    	deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	            if(deviceId == null) deviceId = java.util.UUID.randomUUID().toString();
    	    }

        	SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceID", deviceId);
            // commit writes synchronously, so the id is on disk before the method returns.
            editor.commit();
        }
        
        System.out.println("Device ID= " + deviceId);
    }

    public static String getDeviceId(){
    	return deviceId;
    }
    
    @SuppressWarnings("deprecation")
	public static String getFormattedDateFromGMTTimestamp(long timestamp){
		
		
		// Swaps the JVM default time zone to GMT just while the Calendar is created, then restores
		// it; toLocaleString formats with the default zone in effect at that point, which is the
		// restored one.
		TimeZone defaultZone = Calendar.getInstance().getTimeZone();
		
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		
		Calendar calendar = Calendar.getInstance();
				        
		// The input is in seconds; the long multiply avoids int overflow, e.g. 86400 gives
		// 86,400,000 ms, one day after the epoch.
		calendar.setTimeInMillis(timestamp * 1000L);

		TimeZone.setDefault(defaultZone);
		
		return calendar.getTime().toLocaleString();
	}
	
	public static String dotifyString(String str, int len){
		
    	// E.g. "abcdefgh" with len 5 gives "abcde...", eight characters in all; strings of length
    	// len or less are returned unchanged.
    	if(str.length() > len){
    		str=str.substring(0,len);
    		str += "...";
    	}
    	
    	return str;
	}
	
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        // Returns true whenever the manager reports an active network.
        return activeNetworkInfo != null;
    }   	
    
	/**
	 * Reads the charset parameter of the first Content-Type element, e.g. "text/plain;
	 * charset=ISO-8859-1" gives "ISO-8859-1". A missing header or parameter gives null, and a null
	 * entity throws IllegalArgumentException.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
	    if (entity == null) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    String charset = null;
	    if (entity.getContentType() != null) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0) {
	            NameValuePair param = values[0].getParameterByName("charset");
	            if (param != null) {
	                charset = param.getValue();
	            }
	        }
	    }

	    return charset;
	}    
    
	public static String getUrlMimeType(String url){
		String contentType = null;
		
		URL myUrl;
			try {
				myUrl = new URL(url);
				URLConnection myUrlConn = myUrl.openConnection();
				// getContentType opens the connection to read the header; any failure, or a server
				// that sends no type, leaves null.
				contentType = myUrlConn.getContentType();
			} catch (Exception e) {
				e.printStackTrace();
			}

		
	    return contentType;
	}
	
	/**
	 * Downloads with a GET and, only on status 200, decodes with the response charset or UTF8 by
	 * default. Each line is re-encoded as UTF-8. Any other status or any exception returns null.
	 */
	public static ByteArrayOutputStream getRemoteUTF8File(String remoteFilePath) {
		
		ByteArrayOutputStream baos = null;
	    BufferedReader buffer;   
	    
	    
		System.out.println("Fetching file " + remoteFilePath);    
		
		try {
		    HttpGet httpGet = new HttpGet(remoteFilePath);
		    httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");		    
		    
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			
			if(response.getStatusLine().getStatusCode() == 200){
				
				String encoding = getContentCharSet(response.getEntity());
				
				if(encoding == null){
					encoding = "UTF8";
				}
				
				
	            InputStream is = response.getEntity().getContent();
	            
	            InputStreamReader streamReader = new InputStreamReader(is, encoding);
	            

	            
	            
	            buffer = new BufferedReader(streamReader);
	            
	            String line;
	            
				baos = new ByteArrayOutputStream();
				
				byte[] buf;
				while((line = buffer.readLine()) != null){
					// Every line gets the platform's line separator, so "\r\n" endings come back
					// as that separator, "\n" on Android.
					buf = (line + System.getProperty("line.separator")).getBytes("UTF8");
					baos.write(buf);
				}
				
				buffer.close();
				// Closing a ByteArrayOutputStream has no effect, so callers can still read the
				// returned buffer.
				baos.close();
				
	            
				return baos;

			}
			else{
		        System.err.println("Failed to get remote file: "+ remoteFilePath);
			}
			
		} catch (ClientProtocolException e) {
	        System.err.println(e);
		} catch (IOException e) {
	        System.err.println(e);     
		} catch (IllegalArgumentException e) {
	        System.err.println(e);    			
		} catch (IllegalStateException e) {
	        System.err.println(e);    			
		} catch (Exception e) {
	        System.err.println(e);    			
		}
	    
	    return null;
	}
    
	/**
	 * Reads the body as raw bytes and finds the encoding named in the XML declaration. It then
	 * decodes the bytes again with that encoding and writes the text as UTF-8. A non-200 status or
	 * any exception returns null.
	 */
	public static ByteArrayOutputStream getRemoteXMLFile(String url) {
		
		ByteArrayOutputStream baos;
	    BufferedReader buffer;   
	    
		
		System.out.println("Fetching XML file " + url);    
		
		try {
		    HttpGet httpGet = new HttpGet(url);
		    httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");		    
		    
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			
			if(response.getStatusLine().getStatusCode() == 200){
				
	            InputStream is = response.getEntity().getContent();
	            String encoding = "UTF8";
	            
	            InputStreamReader streamReader = new InputStreamReader(is, encoding);
	            
	            
	            buffer = new BufferedReader(streamReader);
	            
	            String line;

	            
	            
	            // Make a first pass at reading to determine charset
	            ByteArrayOutputStream tempbaos = new ByteArrayOutputStream();
	    		

	    		// Copies the whole body one byte at a time before any decoding, so both passes
	    		// work on the same bytes.
	    		byte[] buf = new byte[1];
	    		while(is.read (buf)!=-1){
	    			tempbaos.write(buf);
	    		}
	    		

	    		
	    		
	            // The first pass decodes with the platform default charset; only the ASCII
	            // declaration needs to be readable. Without a line starting with "<?xml", the
	            // encoding stays UTF8.
	            BufferedReader xmlReader = new BufferedReader(new StringReader(tempbaos.toString()));
	            
	            while((line = xmlReader.readLine()) != null){
	            	
	                if(line.trim().startsWith("<?xml")){
		                // E.g. <?xml version="1.0" encoding="ISO-8859-1"?> gives group(1) =
		                // "ISO-8859-1"; the loop stops at the first declaration line even when it
		                // has no encoding attribute.
		                Pattern p =  Pattern.compile("encoding\\s*=\\s*['\"]([^'\"]+)['\"]");
		                Matcher m = p.matcher(line);
		                
		                if(m.find()){
		                	encoding = m.group(1);
		                	System.out.println("XML encoding: " + encoding);
		                }
		                
		                break;

	                }
	            }
	            
	            xmlReader.close();
	            
	            // Make a second pass at reading to really get the right charset
	            
	            BufferedReader reader = new BufferedReader(new StringReader(tempbaos.toString(encoding)));
	            
	            baos = new ByteArrayOutputStream();
	    		
	    		while((line = reader.readLine()) != null){
	    			baos.write(line.getBytes("UTF8"));
	    		}
				
				// buffer wraps the entity stream, which the byte loop already drained; closing it
				// releases that stream.
				buffer.close();
				baos.close();

				return baos;
	       	

			}
			else{
		        System.err.println("Failed to get XML file: "+ url);
			}
			
		} catch (ClientProtocolException e) {
	        System.err.println(e);
		} catch (IOException e) {
	        System.err.println(e);     
		} catch (IllegalArgumentException e) {
	        System.err.println(e);    			
		} catch (IllegalStateException e) {
	        System.err.println(e);    			
		} catch (Exception e) {
	        System.err.println(e);     
	    }
	    
	    return null;
	}    

	// functions after init
	public static void resetInitState(){
		appInitialized = false;
	}
	
	public static String getSharedPrefsKey(Context context){
		
		// Adds the app key to a fixed prefix, giving one preference file per app key;
		// retrieveDeviceId reads and writes under this name.
		return "MMDPrefs" + context.getResources().getString(R.string.app_key);
	}
	
	
    /**
     * The context must be an Activity, or the cast throws ClassCastException. The first call
     * builds everything; later calls return the GlobalState at once.
     */
    public static GlobalState getApplication(Context context) {

    	Activity activity = (Activity) context;
    	
    	GlobalState globalState = (GlobalState) activity.getApplication();
    	
    	
    	if(appInitialized == true){
    		return globalState;
    	}
    	
    	
    	// The flag is set before the setup work, so calls made while it runs return early instead
    	// of repeating it.
    	appInitialized = true;
    	    	
    	
    	
    	Log.v("Make me Droid", "Initializing application data");
    	
    		sharedPrefKey = getSharedPrefsKey(context);
    	
		appFilesDir = context.getFilesDir().getAbsolutePath();

		retrieveDeviceId(activity);
		
        
        /* Preparing config information */
        
        ConfigParser  configParser = new ConfigParser();
        
        Configuration localConfig = null;
        
        String appkey = activity.getString(R.string.app_key);
        
        /* Preparing local configuration file */
        
        localConfig = configParser.readConfig(activity.getResources().openRawResource(R.raw.myeappconfig));
        
        Configuration updatedAppConfig = null;
        
        
        	// The downloaded config is read only when its file exists; if it vanishes before
        	// opening, the activity is finished and null is returned.
        	if(updatedConfigurationExists(appkey)){
        		
        		File updatedXmlConfig = new File(Utils.getUpdatedAppConfigFile(appkey));
			    
        		try {
        			Log.v("BrineTec", "Reading config file from " + Utils.getUpdatedAppConfigFile(appkey));
        	        
					 InputStream is =  new FileInputStream(updatedXmlConfig);
					
					 updatedAppConfig = configParser.readConfig(is);
					
				} catch (FileNotFoundException e) {
					System.err.println("Configuration file not found for update app");
					activity.finish();
					return null;
				}
        	}
        
        Configuration configToUse;
        
        // The downloaded config wins on a newer or equal date, e.g. 20 over 10 or 10 over 10; 5
        // against 10, or a missing file, keeps the bundled one.
        if(updatedAppConfig != null && updatedAppConfig.modificationDate >= localConfig.modificationDate)
        	configToUse = updatedAppConfig;
        else
        	configToUse = localConfig; 
        
        // The chosen configuration is stored before the resources, state machine and services
        // below are set up.
        globalState.setConfiguration(configToUse);

        ResourceMng.deployResources(activity);

		StateMachine sm = new StateMachine(configToUse);
		globalState.setStateMachine(sm);
		
		updateService = new UpdateService(activity);
		globalState.setUpdateInfo(updateService);
		
		RemoteInfo remoteinfo = new RemoteInfo(context);
		globalState.setRemoteInfo(remoteinfo);
		
        // The background service is started on every full setup, including after the flag has been
        // reset.
        context.startService(new Intent(context, AppBackgroundService.class));
        
        AdsMng.updateAdsCycle(activity);
        
        // important for our custom image view
        UrlImageViewHelper.setAppKey(activity.getResources().getString(R.string.app_key));
        
		String pushNotifSoundFilename = "";
		
		
		// An empty sound name passes "" to AudioMng. Otherwise the folder already ends with a
		// separator, so the path holds "//", which the file system reads as one separator.
		if(!configToUse.customization.other.pushNotifSound.equals("")){
			pushNotifSoundFilename = Utils.getAppConfigurationFolder(context.getString(R.string.app_key)) + "/" + configToUse.customization.other.pushNotifSound;
		}		

		AudioMng.savePushNotificationSound(context, pushNotifSoundFilename);
    	
    	
        return globalState;
    }	

    public static boolean mediaPlayerCanHandle(String mimeType){
    	// E.g. "video/mp4" or "audio/mpeg" gives true and "image/png" gives false; a null type
    	// throws NullPointerException.
    	if(mimeType.startsWith("video/") || mimeType.startsWith("audio/")){
    		return true;
    	}
    	return false;
    }
    
    // Reflection wrapper for Activity.overridePendingTransition
    
    private final static Method sOverridePendingTransitionMethod = findOverridePendingTransitionMethod();

	/**
	 * Runs once, from the static field initializer; null is returned when the lookup is refused or
	 * the method is absent.
	 */
	public static Method findOverridePendingTransitionMethod(){
    	Method method = null;
			
			try {
				method = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		
			return method;
		}
    	
    	public static void setActivityAnimation(Activity activity, int idAnimEnter, int idAnimExit){
    	
    		// With no method found, the call does nothing and the activity keeps its default
    		// transition.
    		if (sOverridePendingTransitionMethod != null) {
    			try {
    				// Any invocation failure is only printed, never rethrown to the caller.
    				sOverridePendingTransitionMethod.invoke(activity, idAnimEnter, idAnimExit);
    			} catch (IllegalArgumentException e) {
    				e.printStackTrace();
    			} catch (IllegalAccessException e) {
    				e.printStackTrace();
    			} catch (InvocationTargetException e) {
    				e.printStackTrace();
    			}
    		}
    	
    	}
    	
    	public static int convertDpToPx(Activity activity, float dp){
    		DisplayMetrics displayMetrics = new DisplayMetrics();
    		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    		float logicalDensity = displayMetrics.density;
    		// Adding 0.5 before truncation rounds half up for positive values, e.g. 7 dp at
    		// density 1.5 gives 10.5 + 0.5 = 11.0, so 11 px.
    		int px = (int) (dp * logicalDensity + 0.5);
    		return px;
    	
    	}
    	
}
