/*
 * Checks the push path from end to end against StubServer: registration when Home starts,
 * unregistration, a refused login, and how a received message becomes a notification that opens
 * Home or a link. startHome binds a real DownloadService so that Home can set itself up. deliver
 * runs an intent through GCMIntentService and polls until the service stops itself. The device is
 * known to the server by the ANDROID_ID each test writes into Settings.Secure, and
 * StubServer.getDevices maps that id to the registration id the server holds.
 */
package com.app.downloadmanager.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.GCMIntentService;
import com.app.downloadmanager.R;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.gcm.CommonUtilities;
import com.app.downloadmanager.views.Home;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class PushTest {

	/**
	 * Action of a pushed message; these tests send it with a JSON "message" extra carrying type,
	 * title, message and, for an ad, uri.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts Home with the host's part done: DownloadService bound as a device binds it. */
	private Home startHome(Intent intent) {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Any bindService for the DownloadService component is answered with this created
		// service's binder, so Home connects to a live service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		return Robolectric.buildActivity(Home.class, intent).setup().get();
	}

	/** Runs an intent through GCMIntentService as the push service would, until the service stops itself. */
	private void deliver(Intent intent) throws InterruptedException {
		// Flags 0 and start id 1; the loop below waits up to 300 × 100 ms, about 30 seconds, for
		// the service to stop itself.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create()
				.startCommand(0, 1);
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(100);
		// Fails when the service is still running after the wait, so a test never reads the
		// server's state before the work has finished.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void appStartRegistersTheDeviceWithTheNotificationServer() throws Exception {
		// The key under which the server must record the device; the assertions below look it up
		// by this id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "push-test-phone");
		Home home = startHome(null);
		// a free user sees the banner
		assertTrue(((ViewGroup) home.findViewById(R.id.bannerView)).getChildAt(0) instanceof AdView);

		// Drains every service start Home made and keeps the last one aimed at GCMIntentService,
		// whose registration_id extra is then delivered; if there is none, registration stays null
		// and the next line throws.
		Intent registration = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				registration = i;
		String regId = registration.getStringExtra("registration_id");
		deliver(registration);
		// Delivering the registration must have sent the id to the server under this ANDROID_ID
		// and marked the registrar as registered on the server.
		assertEquals(regId, StubServer.getDevices().get("push-test-phone"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// A REGISTRATION intent with an "unregistered" extra reports that the device was dropped;
		// the server must forget the device, and the registrar flag must clear.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", regId));
		assertFalse(StubServer.getDevices().containsKey("push-test-phone"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void refusedLoginLeavesTheDeviceUnregistered() throws Exception {
		// the server's own configuration no longer holds the app's password
		File conf = File.createTempFile("notify", ".properties");
		// Names the app's own APP_ID with a password other than the app's, so the server refuses
		// the login; the system property on the next line points StubServer at this file.
		Files.write(conf.toPath(), ("app_id=" + CommonUtilities.APP_ID + "\npassword=another-password\n").getBytes("UTF-8"));
		System.setProperty("stubserver.notify", conf.getPath());
		try {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "refused-phone");
			// Delivered straight to the service, without Home, so the only attempt to register is
			// the one refused here.
			deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-refused"));
			assertFalse(StubServer.getDevices().containsKey("refused-phone"));
			assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		} finally {
			// Cleared in finally so that later tests get the server's usual configuration even
			// when an assertion above fails.
			System.clearProperty("stubserver.notify");
		}
	}

	/**
	 * Reads notification 0, checks its icon and that it cancels itself when tapped, and returns
	 * the Intent its content PendingIntent was built from.
	 */
	private Intent notificationIntent() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals(R.drawable.ic_stat_gcm, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void messageBecomesANotificationThatOpensHomesDialog() throws Exception {
		deliver(new Intent(RECEIVE).putExtra("message",
				"{\"type\":\"news\",\"title\":\"Hello\",\"message\":\"Version 2 is out\"}"));
		Intent open = notificationIntent();
		assertEquals(Home.class.getName(), open.getComponent().getClassName());

		// Starting Home with the notification's own intent must raise an AlertDialog that carries
		// the message's title and text.
		startHome(open);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Hello", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void newerMessageNotificationOpensWithItsOwnText() throws Exception {
		// Both messages are read back as notification 0, so the second must replace the first and
		// carry its own extras, not the older ones.
		deliver(new Intent(RECEIVE).putExtra("message", "{\"type\":\"news\",\"title\":\"Hello\",\"message\":\"Old\"}"));
		deliver(new Intent(RECEIVE).putExtra("message", "{\"type\":\"news\",\"title\":\"Sale\",\"message\":\"New\"}"));
		Intent open = notificationIntent();
		assertEquals("Sale", open.getStringExtra("notification_title"));
		assertEquals("New", open.getStringExtra("notification_message"));
	}

	@Test
	public void adMessageNotificationOpensItsUri() throws Exception {
		deliver(new Intent(RECEIVE).putExtra("message",
				"{\"type\":\"ad\",\"title\":\"Sale\",\"message\":\"Half price\",\"uri\":\"http://shop.example/sale\"}"));
		Intent open = notificationIntent();
		// An "ad" message turns into a VIEW intent for its uri rather than an intent aimed at
		// Home.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://shop.example/sale"), open.getData());
		// the app's own browser is one of the viewers of such a link
		assertEquals(Home.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}

	@Test
	public void interstitialShowsThreeSecondsAfterHomeResumes() throws Exception {
		app.getSharedPreferences("dm_preferences", 0).edit()
				.putBoolean("show_overlay", false).commit(); // no quick tour
		// Taken before Home is built and resumed, so the elapsed time checked at the end covers
		// the whole delay from resume to the ad.
		long resumed = System.currentTimeMillis();
		Home home = startHome(null);
		// an earlier test's Home may still show its own ad meanwhile: only this Home's counts
		Dialog ad = null;
		// Polls up to 600 × 50 ms, about 30 seconds, idling the main looper each round so that
		// delayed posts run, until a shown dialog whose base context is this Home appears; if none
		// does, ad stays null and the next assertion throws.
		for (int i = 0; i < 600 && ad == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (((ContextWrapper) dialog.getContext()).getBaseContext() == home)
					ad = dialog;
		}
		assertTrue(ad.isShowing());
		// A dialog that appears sooner than 3000 ms after the start fails here.
		assertTrue(System.currentTimeMillis() - resumed >= 3000);
	}
}
