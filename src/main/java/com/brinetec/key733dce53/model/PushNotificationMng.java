package com.brinetec.key733dce53.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.activities.NotificationLaunchActivity;

import java.util.Calendar;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * Keeps one MQTT connection to the push broker, subscribed to the topic named by app_key, and
 * turns "MSG" messages into system notifications. The client, options, topic and context are
 * static, so all instances share one connection.
 */
public class PushNotificationMng implements MqttCallback {
	
	public static final String MQTT_STATUS_INTENT = "com.example.mqtt.STATUS";
	public static final String MQTT_STATUS_MSG = "com.example.mqtt.STATUS_MSG";
	public static final String MQTT_MSG_RECEIVED_INTENT = "com.example.mqtt.MSGRECVD";
	public static final String MQTT_MSG_RECEIVED_TOPIC = "com.example.mqtt.MSGRECVD_TOPIC";
	public static final String MQTT_MSG_RECEIVED_MSG = "com.example.mqtt.MSGRECVD_MSGBODY";
	public static final String MQTT_PING_ACTION = "com.example.mqtt.PING";
	
	public static final int MQTT_NOTIFICATION_UPDATE = 2;
	public static final int MQTT_NOTIFICATION_ONGOING = 1;
	
	private static boolean quietMode = false;
	private static int qos = 0; // At most once
	private static String brokerHostName = "push.appbuilder.example";
	private static int brokerPortNumber = 1883;
	/**
	 * Computed once when the class loads.
	 */
	private static String brokerUrl = "tcp://" + brokerHostName + ":" + brokerPortNumber;
	private static String topic = null;
	/**
	 * This is the interval of the wake-up alarm, not the MQTT keep-alive, which conOpt sets to
	 * 3600 s. PingSender publishes only after more than 54 s, so an alarm firing up to 6 s early
	 * still pings.
	 */
	private final short keepAliveSeconds = 60;
	
	private static Context mContext = null;

	
	// Time of the last ping sent to the broker

	private long lastPingTime = System.currentTimeMillis();
	
	// Unique Identification Number for the Notification.
	private NotificationManager mNM = null;
	/**
	 * Every notification uses this one id, so a new message replaces the one still shown.
	 */
	private int NOTIFICATION = R.id.local_service_id;
	
	// Defines the states the connection can be in
	public enum MQTTConnectionStatus {
		INITIAL,							// initial status
		CONNECTING,							// attempting to connect
		CONNECTED,							// connected
		NOTCONNECTED_WAITINGFORINTERNET,	// can't connect because the phone
											// does not have Internet access
		NOTCONNECTED_USERDISCONNECT,		// user has explicitly disconnected
		NOTCONNECTED_DATADISABLED,			// can't connect because the user
											// has disabled data access
		NOTCONNECTED_UNKNOWNREASON			// failed to connect for some reason
	}
	

	private MQTTConnectionStatus connectionStatus = MQTTConnectionStatus.INITIAL;

	private boolean cleanStart = false;

	// the MQTT client and its connection options
	private static MqttClient client = null;
	private static MqttConnectOptions conOpt = null;

	private BackgroundDataChangeIntentReceiver dataEnabledReceiver;
	private NetworkConnectionIntentReceiver netConnReceiver;
	private PingSender pingSender;
	
	// client identifier for the broker, built from the app key
	// and the device id
	private String clientId = null;

	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
	
	// what MQTT quality of service to request 
	// currently fixed at 0
	private int[] qualitiesOfService = { 0 } ;
	
	/**
	 * Only stores the context. create() must run before start(), because showNotification needs
	 * mNM and subscribing needs topic.
	 */
	public PushNotificationMng(Context context) {
		mContext = context;
	}
	
	public void create(Context context) {
		this.mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		connectionStatus = MQTTConnectionStatus.INITIAL;
		
		// Get the topic
		topic = context.getString(R.string.app_key);
		
		// register to be notified whenever the user changes their
		// preferences relating to background data use - so that we
		// can respect the current preference
		dataEnabledReceiver =
				new BackgroundDataChangeIntentReceiver();
		// Stays registered until stop(). disconnectFromBroker leaves it in place so it can restart
		// the connection.
		context.registerReceiver(dataEnabledReceiver,
				new IntentFilter(ConnectivityManager.
				ACTION_BACKGROUND_DATA_SETTING_CHANGED));
		
	}
	
	/**
	 * The connection is defined and opened on a separate thread because the blocking client's
	 * connect waits on the network. Each call builds a new client.
	 */
	public void start(final Context context) {
		mContext = context;
		new Thread(
			      new Runnable () {
			         @Override
			         public void run() {
			        	 defineConnectionToBroker(brokerHostName);
			    		 PushNotificationMng.this.handleStart(context);
			         }
			      }
			   ,"MQTTservice"
		).start();
		
	}
	
	public void stop(Context context) {
		disconnectFromBroker();
		
		// clean up the broadcast receivers
		if (dataEnabledReceiver != null) {
			// Unregisters through mContext, the last context given to start or the constructor,
			// not the parameter.
			mContext.unregisterReceiver(dataEnabledReceiver);
			dataEnabledReceiver = null;
		}
	}
	
	/**
	 * Returns before registering any receiver when background data is off.
	 * BackgroundDataChangeIntentReceiver calls this again once it is turned back on.
	 */
	synchronized void handleStart(Context context)
	{
		Log.v("AppBuilder", "PushNotificationMng(): handleStart()");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getBackgroundDataSetting() == false)
		{
			this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;
			this.broadcastServiceStatus("Not connected - background data disabled");
			
			return;
		}
		rebroadcastStatus();
		
		// there's no current connection
		if (!isAlreadyConnected())
		{
			this.connectionStatus = MQTTConnectionStatus.CONNECTING;
			
			// if there's a network we'll try and connect
			if (isOnline())
			{
				if (connectToBroker())
				{
					subscribeToTopic(topic);
				}
			}	
			// if there isn't, we wait 
			else
			{
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
				
				// we are not connected, but we want to know when we get a network
				this.broadcastServiceStatus("Waiting for network connection");
			}
		}
		
		// changes to the phone's network - such as bouncing between WiFi
		// and mobile data networks - can break the MQTT connection,
		// so we retry whenever the connectivity changes
		if (netConnReceiver == null)
		{
			netConnReceiver = new NetworkConnectionIntentReceiver();
			mContext.registerReceiver(netConnReceiver,
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// receives the alarm broadcasts that trigger the pings
		if (pingSender == null) {
			pingSender = new PingSender();
			mContext.registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION));
		}
	}
	
	/**
	 * Log debug messages only when not quiet
	 * @param message
	 */
	private void log(String message) {
		if (!quietMode) {
			Log.v("AppBuilder", message);
		}
	}
	
	/**
	 * Joins the last 6 characters of the app key with the last 17 of the device id; shorter
	 * strings are used whole. For example, app key "a1b2c3d4e5" contributes "c3d4e5". The result
	 * is at most 23 characters.
	 */
	private String makeClientId() {
		String clientId = "";
		String appKey = mContext.getString(R.string.app_key);
		// the first part of the MQTT client ID is derived from the app key
		String appKeyPart = appKey.substring(Math.max(0, appKey.length() - 6));
		
		// the second part is derived from the device ID
		String deviceIDPart;
		Utils.retrieveDeviceId(mContext);
		String did = Utils.getDeviceId();
		deviceIDPart = did.substring(Math.max(0, did.length() - 17));
		clientId = appKeyPart + deviceIDPart;
		 
		return clientId;
	}
	
	// defines the client for the broker. This doesn't establish the connection yet!
	private void defineConnectionToBroker(String brokerHostName) {
		Log.v("AppBuilder", "PushNotificationMng: defining connection to broker");
		try {
			String persistenceDir = Utils.getAppConfigurationFolder(mContext.getString(R.string.app_key));
			MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(persistenceDir);
			
			// Create connection spec
			clientId = makeClientId();
			conOpt = new MqttConnectOptions();
			// With cleanSession false and file persistence, the broker keeps the subscription and
			// queued messages for this client id across reconnects. That only works while the id
			// stays the same per device.
			conOpt.setCleanSession(false);
			conOpt.setKeepAliveInterval(3600);	// 1 hour
			
			// Construct an MQTT blocking mode client
			client = new MqttClient(brokerUrl, clientId, dataStore);
	
			// Set this wrapper as the callback handler
			client.setCallback(this);
		}
		catch (IllegalArgumentException e)
		{
			Log.e("mqtt", "defineConnectionToBroker failed - Illegal argument exception", e);
			this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;			
		}
		catch (MqttException e)
		{
			// Something went wrong!
			Log.e("mqtt", "defineConnectionToBroker failed - MQTT exception", e);
			this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
		}
		catch (Exception e)
		{
			Log.e("mqtt", "defineConnectionToBroker failed - Exception", e);
			this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
		}
	}
	
	// connect
	// Synchronized: the client's callback thread, the network receiver and the ping alarm may
	// all reconnect the shared client.
	private synchronized boolean connectToBroker() {
		boolean connected = false;
		if (client != null) {
			try {
				if (client.isConnected() == false) {
					client.connect(conOpt);

					//if connected 
					log("Connected to " + brokerUrl);
					broadcastServiceStatus("Connected");
					this.connectionStatus = MQTTConnectionStatus.CONNECTED;
					
				}
				// The next alarm is scheduled on both success and failure, so PingSender retries
				// after 60 s. An already connected client returns true without reconnecting.
				scheduleNextPing();
				connected = true;
			} catch (Exception e) {
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
				broadcastServiceStatus("Unable to connect " + e.getMessage());
				
				scheduleNextPing();
			}
		}

		return connected;
	}

	/*
	 *  Sync with broker to say: I am still alive.
	 *  An empty message is published on the "ping" topic.
	 */
	public void ping() throws MqttException {
		// Publishes an empty QoS 0 message to topic "ping" only while connected. MqttException is
		// rethrown so PingSender can drop the connection.
		if (client != null && client.isConnected() == true ) {
			try {
				Log.v("AppBuilder", "PushNotificationMng: Pinging");
				
				MqttMessage message = new MqttMessage();
				message.setQos(0);
				MqttTopic myTopic = client.getTopic("ping");
				// Publish the message
				MqttDeliveryToken token = myTopic.publish(message);
            } catch (MqttException e) {
            	throw e;
            }
		}
	}
	
	/**
	 * Subscribes with qos 0. Failures only set the status and log, with no retry here.
	 */
	private void subscribeToTopic(String topicName) {
		boolean subscribed = false;

		if (isAlreadyConnected() == false) {
			Log.e("mqtt", "Unable to subscribe as we are not connected");
		} else {
			try {
				log("Subscribing to topic \"" + topicName + "\" qos " + qos);
				client.subscribe(topicName, qos);
				subscribed = true;
			} catch (IllegalArgumentException e) {
				Log.e("mqtt", "subscribe failed - illegal argument", e);
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
			} catch (MqttException e) {
				Log.e("mqtt", "subscribe failed - MQTT exception", e);
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
			}
			catch (Exception e)
			{
				Log.e("mqtt", "subscribe failed - Exception", e);
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
			}
		}
		
		if (subscribed == false)
		{
			broadcastServiceStatus("Unable to subscribe");
		}
	}
	
	// disconnect
	private void disconnectFromBroker() {
		// we unregister netConnReceiver so that this notification doesn't
		// resurrect our connection to the broker.
		try
		{
			// clean up the receivers from the phone's OS
			if (netConnReceiver != null) {
				mContext.unregisterReceiver(netConnReceiver);
				netConnReceiver = null;
			}
			if (pingSender != null) {
				mContext.unregisterReceiver(pingSender);
				pingSender = null;
			}
		} catch (Exception e) {
			Log.e("mqtt", "unregister failed", e);
		}
		
		// clean up connections
		try {
			if (client != null) {
				client.disconnect();
			}
		} catch (MqttException e) {
			Log.e("mqtt", "disconnect failed - MQTT exception", e);
		}catch (Exception e) {
			Log.e("mqtt", "disconnect failed - Exception", e);
		} finally {
			// even if we didn't manage a successful disconnect, 
			// throw away the old client that may have held a
			// connection, to ensure that a new one is always
			// created when required
			client = null;
		}
		// remove the Notification, as we should not be connected to MQTT anymore
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// This cancels every notification of the app, not just push messages.
		nm.cancelAll();
	}
	
	// Check if we are online
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline unless there is an active network that is both available and connected.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	
	/************************************************************************/
    /*    METHODS - Wrappers for some of the MqttClient methods             */
    /************************************************************************/
	
	/**
	 * Returns the current status of the MQTT connection.
	 */
	public MQTTConnectionStatus getConnectionStatus() {
		return this.connectionStatus;
	}
	
	// Checks if the MQTT client thinks it has an active connection
	private boolean isAlreadyConnected() {
		// Reflects the client's own view, which can stay true for a while after the network drops.
		return ((client != null) && (client.isConnected() == true));
	}
	
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
		 */
		@Override
		public void connectionLost(Throwable reason) {
			// Runs on the client's callback thread. Reconnecting and resubscribing happen
			// synchronously while the wake lock is held.
			log("Connection to push server lost cause=" + reason.getMessage());

			//we protect against the phone switching off
			//by requesting a wake lock - we request the minimum possible wake
			//lock - just enough to keep the CPU running until we've finished
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			wl.acquire();

			if (isOnline() == false) {
				// we can't do anything now because we don't have a working
				// data connection
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
				broadcastServiceStatus("Connection lost - no network connection");
				
			} else {
				this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
				broadcastServiceStatus("Connection lost - reconnecting...");
				//we reconnect and establish subscription to the same topic
				if (connectToBroker()) {
					subscribeToTopic(topic);
				}
			}
			
			// we can release our wake lock
			wl.release();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(org.eclipse.paho.client.mqttv3.MqttTopic, org.eclipse.paho.client.mqttv3.MqttMessage)
		 */
		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			Log.i("AppBuilder", "Push notification received.");
			
			//we protect against the phone switching off
			//by requesting a wake lock - we request the minimum possible wake
			//lock - just enough to keep the CPU running until we've finished
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
			wl.acquire();
			
			// The payload is decoded with the platform default charset.
			String notificationBody = new String(message.getPayload());
			PushNotification notification = new PushNotification(notificationBody);

			if (!notification.isValidNotification()) {
				Log.w("AppBuilder", "Invalid notification format.");
			}
			else {
				// Only "MSG" is handled; other types are ignored. The params are 0 for the title,
				// 1 for the text and 2 for the state id. A missing param becomes the text "null",
				// for example "state:null".
				if (notification.type().equals("MSG")) {
					log("Received user message!");
					String actionUrl = "state:"+notification.param(2);
					showNotification(notification.param(0), notification.param(1), actionUrl);
					AudioMng.playPushNotificationSoundFromSettings(mContext);
				}
			}

			//receipt of a message keeps connection alive - schedule next ping
			scheduleNextPing();
			
			// we can release our wake lock
			wl.release();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// Called when a message has been delivered to the
			// server. Nothing to do here.
		}
		
		/**********************************************************************/
		/*    HELPER - Methods for helping to implement the MQTT Service      */
		/**********************************************************************/
		
		// only logs the specified status message
		private void broadcastServiceStatus(String statusDescription) {
			log("Broadcast service status: " + statusDescription);
		}
		
		private void broadcastReceivedMessage(String topic, String message) {
		}
		
		private void showNotification(String title, String text, String action) {
			
			Notification notification = new Notification(R.drawable.icon, 
			text, System.currentTimeMillis());
			//setup intent
			
			Intent intent = new Intent(mContext, NotificationLaunchActivity.class);
			//Adding extra information, prescribed by the push notification
			intent.putExtra("actionurl", action);
			// Time-based request codes keep each PendingIntent distinct. Otherwise, with flags 0,
			// an existing intent would be reused with the earlier message's actionurl.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), intent, 0);
			notification.setLatestEventInfo(mContext, title, text, contentIntent);
			
			// Removed from the status bar once tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNM.notify(NOTIFICATION, notification);
			
		}
		
		public static void rebroadcastStatus() {
		}

		/**
		 * The status is set after disconnectFromBroker, because that method leaves
		 * connectionStatus unchanged.
		 */
		public void disconnect() {
			disconnectFromBroker();
			this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_USERDISCONNECT;
			
			// log the new status
			broadcastServiceStatus("Disconnected");
		}
		
		/************************************************************************/
	    /*    INNER CLASSES - Organised by which class handles the BroadCast    */
	    /************************************************************************/

	      // receives the ping alarms
	    
	      public class PingSender extends BroadcastReceiver
	      {
	          /**
	           * Only acts while registered, between handleStart and disconnectFromBroker. When
	           * offline it reschedules. When not connected it reconnects instead, and
	           * connectToBroker schedules the next alarm, hence the early return.
	           */
	          @Override
	          public void onReceive(Context ctx, Intent i)
	          {
	    		  if (isOnline() == false)
	    		  {
	    			  // skip the ping - we don't actually have a connection
	    			  
	    			  // check again soon
	    			  scheduleNextPing();
	    			  
	    			  // and skip the rest of this function
	    			  return;
	    		  }
	    		  
	    		  
	    		  // if the MQTT client thinks that it is not currently
	    		  // connected to the broker, we reconnect instead of pinging
	              if (isAlreadyConnected())
	              {
	            	  try
	            	  {
	            		  // ping only if the last ping is older than 54 seconds
	            		  if ((System.currentTimeMillis() - lastPingTime) > 54000.0) {
	            			  ping();
	            			  lastPingTime = System.currentTimeMillis();
	            		  }
	            	  }
	            	  catch (MqttException e)
	            	  {
	            		  Log.e("mqtt", "ping failed - MQTT exception", e);
	            		  
	            		  // the ping failed => drop the connection
	            		  try
	            		  {
	                		  // Only the connection is dropped and the client object is kept. The
	                		  // next alarm then sees it as not connected and reconnects it.
	                		  client.disconnect();
	            		  }
	            		  catch (MqttException e2)
	            		  {
	                		  Log.e("mqtt", "disconnect failed - MQTT exception", e2);
	            		  }
	            		  
	            	  }
	            	  
	              }
	              else
	              {
	            	  Log.v("AppBuilder", "PushNotificationMng ping() - reconnecting");
	            	  if (connectToBroker())
	            	  {
	            		  subscribeToTopic(topic);
	            	  }
	            	  return;
	              }
	              
	              // schedule the next ping
	              scheduleNextPing();
	          }
	      };
	  
	      // Schedule the next time that we want the phone to wake up
	      // and ping the message broker server
	      // Remove any scheduled wakeup, and add a new one.
	      private void scheduleNextPing()
	      {
	          // When the phone is off, the CPU may be stopped.
	          // So we use an alarm, which will wake up the phone if it's off, this, in turn,
	          // will trigger the PingSender
	          PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MQTT_PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
	          
	          Calendar cal = Calendar.getInstance();
	          
	          // Get the current time from phone
	          cal.setTimeInMillis(System.currentTimeMillis());
	          
	          // MQTT Ping time
	          int secondsUntilNextPing = keepAliveSeconds;
	          
	          cal.add(Calendar.SECOND, secondsUntilNextPing);
	          
	          AlarmManager aMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	          
	                  // The same action and request code 0 always give an equal PendingIntent, so
	                  // each call replaces the pending alarm and only one is ever set. RTC_WAKEUP
	                  // wakes the device. For example, a call at 12:00:00 sets the alarm for
	                  // 12:01:00.
	                  aMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	          
	      }
	      
	      /**
	       * Only reconnects when a network is present and the client is not connected. Losing the
	       * network triggers nothing here.
	       */
	      private class NetworkConnectionIntentReceiver extends BroadcastReceiver
	      {
	

	          @Override
	          public void onReceive(Context ctx, Intent intent)
	          {
	        	  //we protect against the phone switching off
	        	  //by requesting a wake lock - we request the minimum possible wake
	        	  //lock - just enough to keep the CPU running until we've finished
	        	  PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	        	  PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
	        	  wl.acquire();
	        	  
	        	  if (isOnline())
	        	  {
	        		  // we have an internet connection - have another try at
	        		  // connecting
	        		  if (isAlreadyConnected() == false)
	        		  {
	            			// we are not connected
	        	              if (connectToBroker())
	        	              {
	        	            	  subscribeToTopic(topic);
	        	              }
	        		  }
	        	  }
	        	  
	        	  // we can release our wake lock
	        	  wl.release();
	          } 
	      }
	      
	      private class BackgroundDataChangeIntentReceiver extends BroadcastReceiver {
	    	  
	    	  @Override
	    	  public void onReceive(Context ctx, Intent intent) {
	    		//we protect against the phone switching off
	    		//by requesting a wake lock - we request the minimum possible wake
	    		//lock - just enough to keep the CPU running until we've finished
	    		PowerManager pm =
	    				(PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	    		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
	    		wl.acquire();
	    		
	    		//get the Connectivity Manager object to find out if the
	    		//current connection setting permits for background traffic
	    		ConnectivityManager cm =
	    				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		if (cm.getBackgroundDataSetting()) {
	    			//background data is allowed - re-establish the connection to our MQTT
	    			//broker and resume processing
	    			defineConnectionToBroker(brokerHostName);
	    			handleStart(mContext);
	    		} else {
	                // background data is not allowed - suspend processing
	    			connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;
	                broadcastServiceStatus("Not connected - background data disabled");
	                // Unregisters the network and ping receivers, but this receiver stays
	                // registered until stop().
	                disconnectFromBroker();
	    		}
	    		
	    		// we can release our wake lock
	    		wl.release();
	    	  }
	    	  
	      }
      }
