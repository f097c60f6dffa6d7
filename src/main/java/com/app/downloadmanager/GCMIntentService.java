package com.app.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.app.downloadmanager.gcm.ServerUtilities;
import com.app.downloadmanager.views.Home;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM registration callbacks and push messages, turning messages into status-bar
 * notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered");
		ServerUtilities.register(context, registrationId);
	}

	/**
	 * Method called on device un registered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// The server is told only when it holds this device's registration; otherwise the callback
		// is just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// Messages without a "message" extra are dropped silently.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("message") ) {
	        // read extras as needed
	        String jsonString = intent.getExtras().getString("message");
	        Log.i(TAG, "message="+jsonString);
	        
	        try {
				// Missing "type", "message", "title" or (for ads) "uri" keys throw JSONException,
				// and the whole message is discarded.
				JSONObject json = new JSONObject(jsonString);
				
				if(json.getString("type").equals("ad")) {
					String message = json.getString("message");
					String title = json.getString("title");
					String uriString = json.getString("uri");
					Uri uri = null;
					// An empty "uri" leaves uri null, so the notification opens Home instead of a
					// link.
					if(uriString!=null && uriString.length()>0) {
						uri = Uri.parse(uriString);
					}
					generateNotification(context, title, message, uri);
				}else {
					// any other message type gets a plain notification
					String message = json.getString("message");
					String title = json.getString("title");
					generateNotification(context, title, message, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Delegating keeps the base class's retry decision.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Creates a notification for the received message.
	 * */
	private static void generateNotification(Context context, String title, String message, Uri uri) {
		int icon = R.drawable.ic_stat_gcm;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		
		if(uri==null) {
			// no link attached to notification, open our activity when touched
			// set intent so it does not start a new activity
			Intent notificationIntent = new Intent(context, Home.class);
			notificationIntent.putExtra("notification_message", message);
			notificationIntent.putExtra("notification_title", title);
			// CLEAR_TOP with SINGLE_TOP reuses an existing Home on top of the stack rather than
			// stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 reuses a matching existing PendingIntent; FLAG_UPDATE_CURRENT gives it
			// this message's extras.
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, message, intent);
		}else {
			// link attached, take user to URL
			Intent notificationIntent = new Intent();
			notificationIntent.setAction(android.content.Intent.ACTION_VIEW);
			notificationIntent.setData(uri);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message, intent);
		}
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed id 0 means each new message replaces the previous notification.
		notificationManager.notify(0, notification);

	}

}
