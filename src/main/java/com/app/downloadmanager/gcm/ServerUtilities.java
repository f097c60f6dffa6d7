package com.app.downloadmanager.gcm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the notifications server.
 */
public final class ServerUtilities {

	/**
	 * The first wait is 2000–2999 ms and doubles after each failure. Starting at 2500 ms, the four
	 * sleeps are 2500, 5000, 10000 and 20000, 37.5 s in all before giving up.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @param context
	 *            context used to read the device id and store the
	 *            registration state.
	 * @param regId
	 */
	public static boolean register(final Context context, final String regId) {
		Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");
		String serverUrl = CommonUtilities.SERVER_URL + "/register/";
		String phoneId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Once GCM returns a registration id, we need to register it in the
		// server. As the server might be down, we will retry it a couple
		// times.
		List<NameValuePair> l = new ArrayList<NameValuePair>(1);		
		l.add(new BasicNameValuePair("registration_id", regId));
		l.add(new BasicNameValuePair("phone_id", phoneId));
		l.add(new BasicNameValuePair("device_type", "android"));
		l.add(new BasicNameValuePair("os_info", Build.VERSION.SDK_INT + ""));
		l.add(new BasicNameValuePair("app_version", "1.0"));
		// Adds a random 0–999 ms so devices that failed at the same moment do not retry in step.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(CommonUtilities.TAG, "Attempt #" + i + " to register");
			try {
				// Only an IOException leads to a retry. A reply whose status is failure returns
				// false at once.
				boolean success = post(serverUrl, l);
				if (success) {
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
				return success;
			} catch (IOException e) {
				// Here we are simplifying and retrying on any error; in a real
				// application, it should retry only on unrecoverable errors
				// (like HTTP error code 503).
				Log.e(CommonUtilities.TAG,
						"Failed to register on attempt " + i, e);
				// No sleep follows the last failed attempt.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(CommonUtilities.TAG, "Sleeping for " + backoff
							+ " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Activity finished before we complete - exit.
					Log.d(CommonUtilities.TAG,
							"Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so callers further up still see the
					// interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i(CommonUtilities.TAG, "unregistering device (regId = " + regId
				+ ")");
		String serverUrl = CommonUtilities.SERVER_URL + "/unregister";
		String phoneId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		List<NameValuePair> l = new ArrayList<NameValuePair>(1);
		l.add(new BasicNameValuePair("phone_id", phoneId));
		
		try {
			// The returned boolean is not checked. The flag is cleared whenever the POST finishes
			// without IOException, even if the server reports failure.
			post(serverUrl, l);
			GCMRegistrar.setRegisteredOnServer(context, false);

		} catch (IOException e) {
			// At this point the device is unregistered from GCM, but still
			// registered in the server.
			// We could try to unregister again, but it is not necessary:
			// if the server tries to send a message to the device, it will get
			// a "NotRegistered" error message and should unregister the device.
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 */
	public static boolean post(String endpoint, List<NameValuePair> params) throws IOException {
		// A new client per call. Login and request share it, so cookies set by the login reply are
		// sent with the POST.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		 try {
			
			// If the credentials are refused, nothing is posted and the method returns false
			// without an exception.
			if (loginNotificationsServerClient(httpClient)) {
				Log.d(CommonUtilities.TAG, "path=" + endpoint);

				HttpPost httppost = new HttpPost(endpoint);

				httppost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				String resp = "";
				String line;
				while ((line = rd.readLine()) != null) {
					resp += line;
				}
				rd.close();

				Log.d(CommonUtilities.TAG, "Response=" + resp);

				// A body without "status" throws JSONException, which is rethrown below as
				// IOException so register() retries it.
				Response respense = new Response(new JSONObject(resp));

				return respense.isSuccess();
			}

		} catch (JSONException e) {
			// an answer that is not JSON (an error page, say) fails like any other I/O error
			throw new IOException(e);
		} finally {
			// Runs on every path, including the returns inside the try, so the connections are
			// always released.
			httpClient.getConnectionManager().shutdown();
		}

		return false;
	}

	/**
	 * Authenticates the given client with the notifications server.
	 * 
	 * @return true if the server accepted the credentials
	 */
	public static boolean loginNotificationsServerClient(DefaultHttpClient httpClient) throws IOException, JSONException {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		nameValuePairs.add(new BasicNameValuePair("app_id", CommonUtilities.APP_ID));
		nameValuePairs.add(new BasicNameValuePair("password", CommonUtilities.APP_PASSWORD));

		// Fixed address, independent of SERVER_URL. A JSONException from parsing reaches the
		// caller unwrapped.
		HttpPost httppost = new HttpPost("https://api.notify.example" + "/auth_app/");
		Log.d(CommonUtilities.TAG, "path=" + "https://api.notify.example" + "/auth_app/");

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(httppost);
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));

		String resp = "";
		String line;
		while ((line = rd.readLine()) != null) {
			resp += line;
		}
		rd.close();

		Log.d(CommonUtilities.TAG, "Response=" + resp);
		Response respense = new Response(new JSONObject(resp));
		return respense.isSuccess();

	}
}
