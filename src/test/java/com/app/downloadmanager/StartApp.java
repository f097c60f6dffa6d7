/*
 * Runs one JUnit test that brings up Home and then acts as the Android host for a few simulated
 * seconds, so the app can be looked at rather than checked. Services are built first and
 * registered as bind targets. On each tick, intents for started services are drained into
 * onStartCommand and the main looper is advanced. At the end the decor view is drawn to a PNG and
 * its visible texts are printed as an indented tree.
 */
package com.app.downloadmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.viewers.AudioPlayerService;
import com.app.downloadmanager.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric as Android would (README: start), doing the host's part: the services the app
 * starts or binds are created and bound, started intents delivered, the stub servers run. Tests nothing.
 * mvn test -Dtest=StartApp [-Durl=http://...]
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Service instances keyed by class name, shared by the bind setup and deliverStartedServices,
	 * so a started intent reaches the same object a bind returned.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();

	@Test
	public void start() throws Exception {
		stubserver.StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// A device's storage has free space; Robolectric's StatFs reports none.
		ShadowStatFs.registerStats(Storage.getCurrentStorageFolder(app), 1 << 20, 1 << 20, 1 << 20);
		// Bindings are registered before Home is built, because its setup may bind right away.
		for (Class<? extends Service> c : new Class[] { DownloadService.class, AudioPlayerService.class }) {
			Service service = Robolectric.buildService(c).create().get();
			services.put(c.getName(), service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c),
					service.onBind(null));
		}
		String url = System.getProperty("url");
		// An absent or empty url property starts Home as the launcher would; any other value opens
		// it as an ACTION_VIEW link with that data.
		Intent intent = url == null || url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Home home = Robolectric.buildActivity(Home.class, intent.setClass(app, Home.class)).setup().get();
		// 50 ticks of 100 ms of looper time give 5 simulated seconds; the 20 ms real sleep lets
		// background threads, such as network tasks, move on between ticks.
		for (int i = 0; i < 50; i++) {
			deliverStartedServices(app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		View root = home.getWindow().getDecorView();
		// The size comes from the laid-out decor view; createBitmap throws if the width or height
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screenshot.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
		printTexts(root, "");
	}

	@SuppressWarnings("unchecked")
	private void deliverStartedServices(Application app) throws Exception {
		Intent started;
		// Loops until the queue is empty because onStartCommand may start further services, and
		// those are handled in the same pass.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				// A service not registered up front is built from its class name with the intent
				// the first time it is started, then kept for later starts.
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get();
				services.put(name, service);
			}
			service.onStartCommand(started, 0, 1);
		}
	}

	private static void printTexts(View view, String indent) {
		if (view instanceof WebView)
			System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
		// A WebView's URL is printed even when it is hidden, but any view that is not visible or
		// has zero width is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent + " ");
	}
}
