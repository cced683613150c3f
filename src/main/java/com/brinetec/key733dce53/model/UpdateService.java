package com.brinetec.key733dce53.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.activities.PromoteAboutActivity;
import com.brinetec.key733dce53.activities.UpdateAvailableActivity;
import com.brinetec.key733dce53.parsers.ConfigParser;
import com.brinetec.key733dce53.parsers.RemoteInfoParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * This is a background, lifecycle-independent service that handles the communication with the remote data server
 * and handles configuration updates
 */

public class UpdateService {

    /**
     * new configuration update date
     */
    public long updateDate;
    /**
     * Format version of the updated configuration
     */
    public int configFormat;

    /**
     * local reference to the application content
     */
    GlobalState gs;

    /**
     * reference to the calling activity
     */
    Activity activity;

    /**
     * applicaiton account ID
     */
    String account;
    /**
     * application key
     */
    String appKey;
    /**
     * application certificate signature
     */
    String signature;

    /**
     * Temporary folder where the updated files are stored before the copy to the actual app folder
     */
    String tempFolder;
    /**
     * File representing the temp folder
     */
    File tempFolderFile;
    /**
     * Remote server address
     */
    private String serverUrl;
    /**
     * updated App configuration instance
     */
    private Configuration updatedConfig;

    /**
     * List of all the resources that will be downloaded as a result of the configuration update
     */
    public ArrayList<Configuration.Resource> updatedResources;

    /**
     * flag used to indicate that at least one update check has been performed
     */
    boolean updateChecked = false;

    /**
     * Reference to the asynch task execute during the update process
     */
    private CheckUpdateTask checkTask = null;


    /**
     * Flag that stores if an update is available or not
     */
    private boolean updateAvailable = false;

    /**
     * main constructor
     */
    public UpdateService(Activity callerActivity) {
        // initialize internal variables
        gs = Utils.getApplication(callerActivity);
        activity = callerActivity;
        account = activity.getString(R.string.account);
        appKey = activity.getString(R.string.app_key);
        signature = activity.getString(R.string.signature);

        // The temp folder is kept per app key under the root folder, next to that key's
        // configuration.
        tempFolder = Utils.getRootFolder() + File.separator + appKey + File.separator + "temp" + File.separator;
        tempFolderFile = new File( tempFolder );
    }

    /**
     * starts the background client task process that will try to fetch the remote server information
     */
    public void backgroundCheckForUpdate(){
        // The flag is set as soon as the task is started, before any result is known, so checked()
        // reports a started check, not a finished one.
        updateChecked = true;
        checkTask = new CheckUpdateTask();
        checkTask.execute();
    }

    /**
     * Cancels the update AsynkTask
     */
    public void cancel(){
        // cancel(true) may interrupt the running task, but the network calls already in progress
        // are not aborted by this class.
        if ( checkTask != null )
            checkTask.cancel(true);
    }

    /**
     * Retrieves the updated remote information
     * @param serverUrl URL of the remote update server
     */
    void getServerInfo( String serverUrl )
    {
        // build update request
        String url = serverUrl+"/remoting/getinfos.php";
        url += "?account="+account;
        url += "&appkey="+appKey;
        url += "&did="+Utils.getDeviceId();

        // send request to the server
        ByteArrayOutputStream rispostaOutputStream = Utils.getRemoteUTF8File( url );

        // something went wrong?
        if ( rispostaOutputStream == null ) {
            // yes, manage error here
            Log.e("Make me Droid", "Failed to fetch remote information.");
            return;
        }
        else
        {
            InputStream inputStream = new ByteArrayInputStream(rispostaOutputStream.toByteArray());

            // no, so parse the response
            RemoteInfoParser parser = new RemoteInfoParser( gs.getRemoteInfo() );
            parser.readInfos(inputStream);
        }
    }

    /**
     * Retrieves and show the daily news if available
     * @param serverUrl URL of the server that has to be used
     */
    public void retrieveAndShowDailyNews( String serverUrl )
    {
        // build update request
        String url = serverUrl+"/remoting/getpushnews.php";
        url += "?account="+account;
        url += "&appkey="+appKey;
        url += "&did="+Utils.getDeviceId();

        Log.v("Make me Droid", "Checking daily news..." );

        // send request to the server
        ByteArrayOutputStream rispostaOutputStream = Utils.getRemoteUTF8File( url );

        // something went wrong?
        if ( rispostaOutputStream == null ) {
            // yes, manage error here
            Log.e("Make me Droid", "Failed to retrieve push news data.");
            return;
        }
        else
        {
            // no, so parse the response
            PushNewsMng.handlePushNewsResponse(rispostaOutputStream.toString(), activity);
        }
    }

    /**
     * Checks if the promotion activity must be shown and possibly enables it
     */
    public void checkAndInitPromotionScreen()
    {
        // if the promotion screen is enabled and we are not running on the emulator...
        if ( gs.getRemoteInfo().showDonate && !Utils.getDeviceId().equals( "emulator" ) ) {

            // retrieves the shared preferences
            SharedPreferences settings = activity.getSharedPreferences(Utils.getSharedPrefsKey(activity),
                    Context.MODE_PRIVATE);

            // gets the persistent pay screen access counter
            int payScreenCounterValue = settings.getInt("paydontshowncount", gs.getRemoteInfo().payscreenshowratio);
            if (payScreenCounterValue <= 0) {
                Log.v("Make me Droid", "Showing promotion screen");
                final Intent intent = new Intent(activity, PromoteAboutActivity.class);
                activity.startActivity(intent);
            }

            // manages accesses counter
            if (payScreenCounterValue <= 0)
                payScreenCounterValue = gs.getRemoteInfo().payscreenshowratio;
            else
                payScreenCounterValue--;

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("paydontshowncount", payScreenCounterValue);
            // commit() writes synchronously, which is acceptable here because this runs on the
            // background task.
            editor.commit();

        }
    }

    /**
     * Fetches the new configuration file from the remote server
     * @return true if operation was successful
     */
    public boolean fetchConfigurationFile(){
        boolean result;

        // create the configuration and temp folders if they don't exist
        File f = new File( Utils.getAppConfigurationFolder(appKey) );
        f.mkdirs();

        tempFolderFile.mkdirs();

        String url = serverUrl + "/getupdate.php";
        url += "?account=" + account;
        url += "&appkey=" + appKey;
        url += "&appsignature=" + signature;
        url += "&did=" + Utils.getDeviceId();

        // prepare data structure that will contain the new configuration data
        final ByteArrayOutputStream newConfigXML = getRemoteFile( url );
        if ( newConfigXML == null) {
            System.err.println( "Failed to retrieve file." );
            result = false;
        } else {
            try {
                // The downloaded XML is saved to the temp folder first, so the live configuration
                // is replaced only when activateUpdatedConfiguration() runs.
                final String tmpFilePath = tempFolder + File.separator + "MyeAppConfig.xml";

                // writes xml configuration file to local storage
                FileOutputStream fileOutput = new FileOutputStream(tmpFilePath);
                try {
                    fileOutput.write(newConfigXML.toByteArray());
                } finally {
                    fileOutput.close();
                }

                final FileInputStream inputStream = new FileInputStream(tmpFilePath);
                final ConfigParser cp = new ConfigParser();
                // updatedConfig and updatedResources are set only here, so fetchResource() and
                // activateUpdatedConfiguration() require a successful call to this method first.
                updatedConfig = cp.readConfig(inputStream);
                inputStream.close();

                // determine which resources need to be downloaded
                updatedResources = new ArrayList<Configuration.Resource>();
                Configuration currentConfig = gs.getConfiguration();
                for (int i = 0; i < updatedConfig.resources.size(); i++) {
                    // A resource is fetched only when its date is strictly newer than the current
                    // configuration's date; an equal date counts as unchanged.
                    if (updatedConfig.resources.get(i).updatedDate > currentConfig.modificationDate) {
                        System.out.println("Resource " + updatedConfig.resources.get(i).path + " needs to be retrieved");
                        updatedResources.add(updatedConfig.resources.get(i));
                    }
                }

                result = true;
            } catch (FileNotFoundException ex) {
                System.err.println(ex);
                System.out.println(newConfigXML.toString());
                result = false;

            } catch (IOException ex) {
                System.err.println(ex);
                System.out.println(newConfigXML.toString());
                result = false;

            } catch (Exception ex) {
                System.err.println(ex);
                System.out.println(newConfigXML.toString());
                result = false;
            }
        }

        return result;
    }

    /**
     * Fetches a specific resource item from the remote server and stores it in the tmp destination folder
     * @param resId index in the ArrayList of the resource that has to be downloaded
     * @return true if operation was successful
     */
    public boolean fetchResource( int resId ){
        boolean result;

        // resId indexes updatedResources and must be within 0..size-1 or an
        // IndexOutOfBoundsException is thrown before any network request.
        String resourceName = updatedResources.get(resId).path;
        System.out.println( "Fetching resource " + resourceName );

        String url = serverUrl + "/getupdate.php";
        url += "?account=" + account;
        url += "&appkey=" + appKey;
        url += "&appsignature=" + signature;
        url += "&did=" + Utils.getDeviceId();
        // The resource path is appended without encoding, so it is sent exactly as it appears in
        // the configuration.
        url += "&f=" + resourceName;

        ByteArrayOutputStream newResource = getRemoteFile(url);
        if ( newResource == null) {
            System.err.println("Failed to retrieve file.");
            result = false;
        } else {
            try {
                // prepare temp output file
                final String tmpFilePath = tempFolder + File.separator + resourceName;

                File f = new File( tmpFilePath );
                // The resource name comes from the downloaded configuration, so the resolved file
                // must stay within the temp folder before any directory is created or data
                // written.
                if ( !isInsideFolder( tempFolderFile, f ) )
                    throw new IOException( "Invalid resource path: " + resourceName );
                f.getParentFile().mkdirs();

                // writes the resource file to local storage
                FileOutputStream fileOutput = new FileOutputStream(tmpFilePath);
                try {
                    fileOutput.write(newResource.toByteArray());
                } finally {
                    fileOutput.close();
                }
                result = true;
            } catch (FileNotFoundException ex) {
                System.err.println(ex);
                result = false;
            } catch (IOException ex) {
                System.err.println(ex);
                result = false;
            } catch (Exception ex) {
                System.err.println(ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Applies all the previously retrieved updates (configuration and files)
     * @return true if operation was successful
     */
    public boolean activateUpdatedConfiguration(){
        System.out.println( "Activating new configuration..." );

        try {
            // copy configuration file
            if ( !Utils.copyFile(new File( tempFolder + File.separator + "MyeAppConfig.xml" ), new File( Utils.getUpdatedAppConfigFile(appKey))) ) {
                System.out.println( "Error during configuration activation." );
                return false;
            }

            // copy resources
            for( int i=0; i<updatedResources.size(); i++ ) {
                System.out.println("Copying resource " + tempFolder + File.separator + updatedResources.get(i).path + " to " + Utils.getAppConfigurationFolder(appKey) + File.separator + updatedResources.get(i).path);
                // The same path is checked again on both the temp side and the live configuration
                // side, because the copy writes into the app folder; one escaping path aborts
                // activation with earlier copies already applied.
                if ( !isInsideFolder(tempFolderFile, new File(tempFolder + File.separator + updatedResources.get(i).path))
                        || !isInsideFolder(new File(Utils.getAppConfigurationFolder(appKey)), new File(Utils.getAppConfigurationFolder(appKey) + File.separator + updatedResources.get(i).path)) ) {
                    System.out.println("Error during configuration activation.");
                    return false;
                }
                if ( !Utils.copyFile(new File(tempFolder + File.separator + updatedResources.get(i).path), new File(Utils.getAppConfigurationFolder(appKey) + File.separator + updatedResources.get(i).path)) ) {
                    System.out.println("Error during configuration activation.");
                    return false;
                }
            }

            // clears temp folder
            Utils.deleteFileRecursive(tempFolderFile);

        } catch( Exception ex ) {
            System.err.println( ex );
            System.out.println( "Error during configuration activation." );
            return false;
        }

        System.out.println("New configuration is ready to use.");
        return true;
    }

    /**
     * Checks if a background update check has been performed
     * @return true if background update check has been performed
     */
    boolean checked()
    {
        return updateChecked;
    }

    /**
     * Checks whether a file lies within the given folder
     * @param base folder that must contain the file
     * @param target file to check
     * @return true if target is located inside base
     */
    private static boolean isInsideFolder( File base, File target ) throws IOException {
        // Both paths are canonicalised so "..", "." and symbolic links are resolved before
        // comparing; a resource path such as "../x" from the server resolves outside the temp
        // folder and is rejected.
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as ".../tempX" from passing the prefix test
        // for ".../temp". If the base itself is passed as target, its canonical path lacks the
        // separator, so it is not counted as inside.
        if ( !basePath.endsWith( File.separator ) )
            basePath += File.separator;
        return target.getCanonicalPath().startsWith( basePath );
    }

    /**
     * Downloads a specific remote file
     * @param url remote file's url
     * @return ByteArrayOutputStream containing the remote file data if operation was successful, null otherwise
     */
    ByteArrayOutputStream getRemoteFile( String url ) {

        // content of the response
        ByteArrayOutputStream baos;
        HttpGet httpget = new HttpGet( url );
        // creating HTTP client
        HttpClient httpclient = new DefaultHttpClient();

        try {
            // creating HTTP context
            HttpContext localContext = new BasicHttpContext();

            // responce object
            HttpResponse response = httpclient.execute( httpget, localContext );

            // status code of the response
            System.out.println( "Response status: " + response.getStatusLine().getStatusCode() );
            // Any status other than 200, including redirects, is treated as a failure and returns
            // null.
            if ( response.getStatusLine().getStatusCode() != 200 ){
                System.err.println( "Failed to get remote file: " + url );
                return null;
            }

            InputStream is = response.getEntity().getContent();
            DataInputStream dis = new DataInputStream( is );

            int ch;
            baos = new ByteArrayOutputStream();
            // The body is read one byte at a time straight from the entity stream into memory; the
            // whole file is held in memory.
            while( (ch = is.read()) != -1) {
                baos.write((byte)ch);
            }

            baos.close();
            dis.close();
            is.close();

        } catch( ClientProtocolException ex ) {
            System.err.println( ex );
            baos = null;
        } catch( IOException ex ) {
            System.err.println( ex );
            baos = null;
        } finally {
            // The client's connections are released on every path, failures included.
            httpclient.getConnectionManager().shutdown();
        }
        return baos;
    }


    /**
     * AsynchTask performing the operations needed to check for an update
     */
    class CheckUpdateTask extends AsyncTask<Void, Void, Void>{


        /**
         * This method performs the operations to verify if an update is available on the selected server
         * @param params unused
         * @return always null
         */
        @Override
        protected Void doInBackground(Void... params) {
            System.out.println( "Checking for data updates..."  );

            // Reset first so a result from an earlier run never carries over into this check.
            updateAvailable = false;

            // cycles thru the different servers
            for( int i=0; i<gs.getConfiguration().serverList.size(); i++ ){
                serverUrl = gs.getConfiguration().serverList.get(i).url;

                // Remote info is refreshed, and ads and the run-block flag are applied from it,
                // for every server tried, even one whose update check then fails; on a failed
                // fetch they are applied from whatever info is already held.
                getServerInfo( serverUrl );

                AdsMng.setShowBannerAds( activity, gs.getRemoteInfo().showAds );
                AdsMng.setBannerAdsActualID( activity, gs.getRemoteInfo().userAdsID );
                AdsMng.refreshLocalAdsInfo( activity );

                AdsMng.setShowAirpushAds( activity, gs.getRemoteInfo().showAirpushAds );
                AppControl.setAllowedToRun( activity, !gs.getRemoteInfo().blockApplication );

                // server not available: try the next one
                if ( checkUpdate( serverUrl  ) ) {
                    // server is up

                    if ( !updateAvailable )
                        retrieveAndShowDailyNews(serverUrl);
                    
                    break;
                }
            }

            // check for promotion and show if necessary
            checkAndInitPromotionScreen();

            Log.v("BrineTec", "Exiting update service task");

            return null;
        }

        /**
         * This method verify if a configuration update is available
         * @param serverUrl url of the server
         * @return true if operation was successful
         */
        protected boolean checkUpdate( String serverUrl )
        {
            boolean result;
            Configuration config = gs.getConfiguration();
            String ccd = Long.toString( config.modificationDate );

            // build an HTTP GET request
            String appVersion = "0.0";
            
            // If the package info cannot be found, the request is sent with version "0.0".
            try {
                appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionName;
            } catch (PackageManager.NameNotFoundException e) {}


            String url = serverUrl + "/checkupdate.php";
            url += "?account=" + account;
            url += "&appkey=" + appKey;
            url += "&appsignature=" + signature;
            url += "&ccd=" + ccd;
            url += "&did=" + Utils.getDeviceId();
            url += "&appver=" + appVersion;

            // send request to the server
            ByteArrayOutputStream rispostaOutputStream = UpdateService.this.getRemoteFile( url );

            // something went wrong?
            if ( rispostaOutputStream == null) {
                // yes, manage error here
                System.err.println( "Failed to retrieve file." );
                result = false;
            } else {
                // no, everything went fine, check if an update is available
                String risposta = rispostaOutputStream.toString();
                // Matching is by prefix on the raw body; any reply other than "noupdate",
                // "oldupdate" or "updateavailable" still returns true, so the caller treats the
                // server as up and stops trying the others.
                if ( risposta.startsWith("noupdate") || risposta.startsWith( "oldupdate" ) ) {
                    System.out.println( "No update available for this application" );
                    result = true;
                } else if ( risposta.startsWith("updateavailable") ) {
                    System.out.println( "Update available!" );
                    // An "updateavailable" reply is expected as "updateavailable;<date>;<format>".
                    // A missing field throws ArrayIndexOutOfBoundsException and a non-numeric one
                    // NumberFormatException; neither is caught here, so they end the background
                    // task.
                    String[] infoItems = risposta.split(";");
                    updateDate = Long.parseLong( infoItems[1] );
                    configFormat = Integer.parseInt( infoItems[2] );
                    System.out.println( "new config: " + configFormat + " cur config: " + config.formatVersion );
                    // A configuration whose format is newer than this build understands is not
                    // offered, but the server still counts as reachable.
                    if ( configFormat > config.formatVersion )
                        System.out.println( "Update available but incompatible format version." );
                    else {
                        updateAvailable = true;
                        final Intent intent = new Intent(activity, UpdateAvailableActivity.class);
                        activity.startActivity(intent);
                    }
                    result = true;
                } else
                    result = true;
            }
            return result;
        }
    }
}
