/*
 * Each test runs a JDK HttpServer on a free local port that serves 16 KB random bodies registered
 * by serve. Downloads are driven through Home's browser and downloads fragments, while waitFor
 * drains the main looper and polls the service's file list. Gates hold a response after its first
 * half, so pause, resume, limits and restarts can be tried at a known byte offset. ranges records
 * every Range header, so a resume can be checked to ask for only the rest. Statuses are compared
 * as numbers, as these tests use them: 0 waiting, 1 paused, 2 completed, 4 failed, 5 running, 6
 * cancelled.
 */
package com.app.downloadmanager.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.views.Home;
import com.elrilor.io.NetFileTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Downloads driven through Home, FragmentBrowser, FragmentDownloads, its rows and DownloadService. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class DownloadsTest {

	/**
	 * 16384 bytes; a gated file stops at 8192, which waitHalf compares with the length of the
	 * partial file.
	 */
	static final int SIZE = 16 * 1024;

	// A local HTTP server: files by path, "bytes=N-" ranges, and gates that hold a full answer after half of it.
	// Paths in plain get the whole file, whatever the range, and no content type.
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Set<String> plain = ConcurrentHashMap.newKeySet();
	/**
	 * One latch per gated path, released either by the test or by tearDown, so no handler thread
	 * stays blocked.
	 */
	final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
	/**
	 * The path and Range header of each ranged request, in arrival order; thread-safe because
	 * handlers run on pool threads.
	 */
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	HttpServer server;
	Application app;
	DownloadService service;
	Home home;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a handler waiting on a gate does not hold up other downloads.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body = files.get(path);
				// For plain paths the Range header is ignored, as a server without range support
				// would ignore it.
				String range = plain.contains(path) ? null : ex.getRequestHeaders().getFirst("Range");
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				int from = 0;
				if (range != null) {
					ranges.add(path + " " + range);
					// Strips every non-digit, so bytes=8192- gives 8192.
					from = Integer.parseInt(range.replaceAll("\\D", ""));
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				}
				if (!plain.contains(path))
					ex.getResponseHeaders().set("Content-Type", "image/png");
				// Sends 206 with the remaining length for a ranged request and 200 with the full
				// length otherwise; a request from 8192 gets 8192 bytes.
				ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
				OutputStream out = ex.getResponseBody();
				CountDownLatch gate = gates.get(path);
				try {
					// Only an unranged request is held, so a resumed ranged request is answered at
					// once.
					if (gate != null && range == null) {
						out.write(body, 0, body.length / 2);
						out.flush();
						// Blocks this handler thread until the test or tearDown counts the latch
						// down.
						gate.await();
						out.write(body, body.length / 2, body.length - body.length / 2);
					} else {
						out.write(body, from, body.length - from);
					}
					out.close();
				} catch (Exception e) {
					ex.close();
				}
			}
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// Gives the storage folder free space, since Robolectric reports none by default.
		ShadowStatFs.registerStats(Storage.getCurrentStorageFolder(app), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		// Releases any gate still held before stopping, so blocked handler threads can finish.
		for (CountDownLatch gate : gates.values())
			gate.countDown();
		server.stop(0);
	}

	String serve(String name, boolean gated) {
		byte[] body = new byte[SIZE];
		// Seeding with the name's hash makes each file's bytes repeatable.
		new Random(name.hashCode()).nextBytes(body);
		files.put("/" + name, body);
		if (gated)
			gates.put("/" + name, new CountDownLatch(1));
		return url(name);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void startHome(int simultaneous) {
		// 0 leaves the stored or default limit on simultaneous downloads in place.
		if (simultaneous > 0)
			app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("simultaneousDownloads", simultaneous).commit();
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Registering the binder makes Home's bind reach this instance, whose private fields tasks
		// reads by reflection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 3000 polls of 10 ms, about 30 seconds, draining the looper each time so results
		// posted back from background tasks get handled.
		for (int i = 0; i < 3000; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	DownloadingFile byName(final String name) throws Exception {
		// Reads through the service interface held by the downloads fragment, so it sees the same
		// list the UI uses; returns null when no file has the name.
		for (DownloadingFile f : FragmentDownloads.mService.getAllFile())
			if (name.equals(f.getName()))
				return f;
		return null;
	}

	void waitStatus(final String name, final int status) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				DownloadingFile f = byName(name);
				return f != null && f.getStatus() == status;
			}
		});
	}

	void waitHalf(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				DownloadingFile f = byName(name);
				// Status 5 with exactly half the bytes on disk means the gated response has been
				// written up to its hold point.
				return f != null && f.getStatus() == 5 && partial(f).length() == SIZE / 2;
			}
		});
	}

	static File partial(DownloadingFile f) {
		// Where the download writes its data while it runs.
		return new File(f.getParentPath(), f.getFileName());
	}

	/** The service's tasks by download id. */
	SparseArray<NetFileTask> tasks() {
		// The private field is read by reflection so each task's AsyncTask status can be
		// inspected.
		return ReflectionHelpers.getField(service, "fileQueriesSparseArray");
	}

	/** The downloads page's row of the file, bound by the adapter. */
	View row(String name) throws Exception {
		ListView list = (ListView) home.getFragDownloads().getView().findViewById(R.id.dowloadsList);
		DownloadingFileAdapter adapter = (DownloadingFileAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(adapter.getItem(i).getName()))
				return adapter.getView(i, null, list);
		return null;
	}

	/** The file the file manager registered for a completed download (its id ends the download's url). */
	FFile landed(String name) throws Exception {
		String url = byName(name).getUrl();
		return FFile.Manager.getInstance(app).findFileById(Integer.parseInt(url.substring(url.lastIndexOf('/') + 1)));
	}

	void assertLanded(String name) throws Exception {
		FFile file = landed(name);
		// A finished image lands in Default under the images folder, holding the same bytes the
		// server sent.
		assertEquals(name, file.getName());
		assertEquals("Default", file.getParent().getName());
		assertEquals(app.getString(R.string.file_manager_images), file.getParent().getParent().getName());
		assertArrayEquals(files.get("/" + name), Files.readAllBytes(new File(file.getFullPath()).toPath()));
	}

	@Test
	public void saveInBrowserDownloadsIntoDefaultFolderAndOpensFromList() throws Exception {
		startHome(0);
		String url = serve("cat.png", false);
		// Called as the WebView's download listener would call it, with the server's url and
		// image/png.
		home.getFragBrowser().onDownload(url, "UA", null, "image/png", SIZE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0); // Save
		waitStatus("cat.png", 2);
		assertLanded("cat.png");
		assertEquals(100, byName("cat.png").getProgress());
		View row = row("cat.png");
		assertEquals("Completed", ((TextView) row.findViewById(R.id.downloadingInfo)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pause).getVisibility());
		ListView list = (ListView) home.getFragDownloads().getView().findViewById(R.id.dowloadsList);
		// Clicking a completed row opens the image viewer.
		list.performItemClick(row, 0, 0);
		assertEquals("com.app.downloadmanager.viewers.ImageViewerActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Delete removes the entry from the service and from the stored queue.
		row.findViewById(R.id.delete).performClick();
		assertNull(byName("cat.png"));
		assertTrue(new DownloadingFileProvider(app).getAllDownloadingFiles().isEmpty());
	}

	@Test
	public void pauseAndResumeContinueWithRange() throws Exception {
		startHome(0);
		// enqueueUrl is given the type directly, so no dialog is shown.
		home.getFragDownloads().enqueueUrl(serve("big.png", true), "image/png");
		waitHalf("big.png");
		// Pausing at the half keeps the 8192 bytes already written.
		row("big.png").findViewById(R.id.pause).performClick();
		assertEquals(1, byName("big.png").getStatus());
		View row = row("big.png");
		assertEquals(View.VISIBLE, row.findViewById(R.id.resume).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pause).getVisibility());
		row.findViewById(R.id.resume).performClick();
		waitStatus("big.png", 2);
		// Exactly one ranged request, starting at the half: the resume continued the file rather
		// than restarting it.
		assertEquals(Arrays.asList("/big.png bytes=" + SIZE / 2 + "-"), ranges);
		assertLanded("big.png");
	}

	@Test
	public void notEnoughSpacePausesAndResumeStartsAgain() throws Exception {
		startHome(0);
		// Zero free blocks make the download pause (status 1) rather than fail.
		ShadowStatFs.registerStats(Storage.getCurrentStorageFolder(app), 100000, 0, 0);
		home.getFragDownloads().enqueueUrl(serve("huge.png", false), "image/png");
		waitStatus("huge.png", 1);
		// Space is restored, so resuming then completes.
		ShadowStatFs.registerStats(Storage.getCurrentStorageFolder(app), 100000, 100000, 100000);
		row("huge.png").findViewById(R.id.resume).performClick();
		waitStatus("huge.png", 2);
		assertLanded("huge.png");
	}

	@Test
	public void serverIgnoringRangeAndTypeStillGivesTheWholeFile() throws Exception {
		startHome(0);
		// plain.png gets no Range handling and no content type.
		plain.add("/plain.png");
		// Goes to the service directly, without a mime type.
		FragmentDownloads.mService.download(serve("plain.png", true));
		waitHalf("plain.png");
		row("plain.png").findViewById(R.id.pause).performClick();
		// The first response is released after the pause so the old connection can end. The resume
		// then gets a full 200 body, and assertLanded shows the file ends up as the whole body
		// rather than half plus whole.
		gates.get("/plain.png").countDown();
		row("plain.png").findViewById(R.id.resume).performClick();
		waitStatus("plain.png", 2);
		assertLanded("plain.png");
	}

	@Test
	public void notFoundFailsAndRetryCompletes() throws Exception {
		startHome(0);
		home.getFragDownloads().enqueueUrl(url("late.png"), "image/png");
		// Nothing is served yet, so the 404 fails the download (status 4) and leaves an empty
		// partial file.
		waitStatus("late.png", 4);
		View row = row("late.png");
		assertEquals(View.VISIBLE, row.findViewById(R.id.reload).getVisibility());
		assertEquals(0, partial(byName("late.png")).length());
		// Served only now, so the retry finds it.
		serve("late.png", false);
		row.findViewById(R.id.reload).performClick();
		waitStatus("late.png", 2);
		assertLanded("late.png");
	}

	@Test
	public void clearRemovesFinishedOnly() throws Exception {
		startHome(0);
		// Pager item 2 is the downloads page, with its clear button.
		home.getViewPager().setCurrentItem(2);
		FragmentDownloads downloads = home.getFragDownloads();
		final TextView clear = (TextView) downloads.getView().findViewById(R.id.clear);
		downloads.enqueueUrl(serve("done.png", false), "image/png");
		downloads.enqueueUrl(url("gone.png"), "image/png");
		downloads.enqueueUrl(serve("held.png", true), "image/png");
		waitStatus("done.png", 2);
		waitStatus("gone.png", 4);
		waitHalf("held.png");
		row("held.png").findViewById(R.id.pause).performClick();
		File failedPart = partial(byName("gone.png"));
		assertTrue(failedPart.exists());
		File done = new File(landed("done.png").getFullPath());
		// Just over a second of looper time lets the page's periodic refresh show the clear
		// button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.GONE, clear.getVisibility());
		// Clear drops the completed and failed entries and deletes the failed partial file. It
		// keeps the completed file on disk and leaves the paused entry.
		assertEquals(1, FragmentDownloads.mService.getAllFile().size());
		assertEquals(1, byName("held.png").getStatus());
		assertFalse(failedPart.exists());
		assertTrue(done.exists());
		// the stored queue lost the finished ones too
		assertEquals(1, new DownloadingFileProvider(app).getAllDownloadingFiles().size());
	}

	@Test
	public void noMoreThanSimultaneousDownloadsRunAndBadgeCountsThem() throws Exception {
		startHome(2);
		for (String name : new String[] { "a.png", "b.png", "c.png", "d.png" })
			home.getFragDownloads().enqueueUrl(serve(name, true), "image/png");
		waitHalf("a.png");
		waitHalf("b.png");
		// With a limit of 2, c waits (status 0) while a and b run.
		assertEquals(0, byName("c.png").getStatus());
		TextView badge = (TextView) home.findViewById(R.id.downloadsCounter);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge counts the running downloads.
		assertEquals("2", badge.getText().toString());
		row("a.png").findViewById(R.id.pause).performClick();
		// Pausing a frees its slot, so c starts.
		waitHalf("c.png");
		// a paused download holds no slot: cancelling it starts no other
		row("a.png").findViewById(R.id.cancel).performClick();
		assertEquals(6, byName("a.png").getStatus());
		assertEquals("2", badge.getText().toString());
		assertEquals(AsyncTask.Status.PENDING, tasks().get(byName("d.png").getId()).getStatus());
		gates.get("/b.png").countDown();
		// b finishing frees a slot, which d takes.
		waitStatus("b.png", 2);
		waitHalf("d.png");
		gates.get("/c.png").countDown();
		gates.get("/d.png").countDown();
		waitStatus("c.png", 2);
		waitStatus("d.png", 2);
		// With nothing running, the badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void pausingAQueuedOrDeletingARunningDownloadKeepsTheLimit() throws Exception {
		// With a limit of 1, a runs while b and c wait.
		startHome(1);
		for (String name : new String[] { "a.png", "b.png", "c.png" })
			home.getFragDownloads().enqueueUrl(serve(name, true), "image/png");
		waitHalf("a.png");
		int a = byName("a.png").getId();
		// Pausing a queued download must not start another while a holds the only slot.
		FragmentDownloads.mService.pause(byName("b.png").getId());
		assertEquals(AsyncTask.Status.PENDING, tasks().get(byName("c.png").getId()).getStatus());
		// Deleting the running download a removes its task and frees the slot for c.
		FragmentDownloads.mService.delete(a);
		assertNull(tasks().get(a));
		waitHalf("c.png");
		// a new limit reloads the queue (it once met the deleted download's task)
		app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("simultaneousDownloads", 2).commit();
		// c's gate is never opened, yet c completes: the reloaded task asks from the half with a
		// Range header, and the server answers ranged requests without holding.
		waitStatus("c.png", 2);
		assertLanded("c.png");
	}

	@Test
	public void newLimitWhileADownloadWaitsForItsAnswerLeavesItOneTask() throws Exception {
		startHome(0);
		home.getFragDownloads().enqueueUrl(serve("slow.png", false), "image/png");
		NetFileTask first = tasks().get(byName("slow.png").getId());
		// the looper has not handled the answer: the file is still status 0
		app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("simultaneousDownloads", 2).commit();
		// The limit change cancels the old task, and only the new task finishes the file.
		assertTrue(first.isCancelled());
		waitStatus("slow.png", 2);
		assertLanded("slow.png");
	}

	@Test
	public void appSeesItsRunningDownloadService() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, DownloadService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
		// The check finds DownloadService among the services that ActivityManager reports.
		assertTrue(((DMApplication) app).isDownloadServiceRunning());
	}

	@Test
	public void notificationOpensTheDownloadsPageThatKeepsRefreshing() throws Exception {
		// Turned on before the service starts, so a completion posts a notification.
		app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
		startHome(0);
		home.getFragDownloads().enqueueUrl(serve("note.png", false), "image/png");
		waitStatus("note.png", 2);
		// A completion vibrates for 500 ms.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(byName("note.png").getId());
		// The notification's saved intent opens Home on the downloads page, pager item 2.
		Home opened = Robolectric.buildActivity(Home.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
		assertEquals(2, opened.getViewPager().getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, opened.getFragDownloads().getView().findViewById(R.id.clear).getVisibility());
	}

	@Test
	public void restartedServiceKeepsAndContinuesTheQueue() throws Exception {
		startHome(1);
		home.getFragDownloads().enqueueUrl(serve("first.png", true), "image/png");
		home.getFragDownloads().enqueueUrl(serve("second.png", false), "image/png");
		waitHalf("first.png");
		assertEquals(0, byName("second.png").getStatus());
		// the process dies: its tasks stop, nothing more is written or reported
		for (int i = 0; i < tasks().size(); i++)
			tasks().valueAt(i).cancel(true);
		// Releasing first.png's gate lets its old handler finish; its task is cancelled, so the
		// file stays at its half.
		gates.get("/first.png").countDown();
		// A new service instance stands in for the restarted process and must load both queued
		// downloads from storage.
		FragmentDownloads.mService = IDownloadService.Stub.asInterface(
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		assertEquals(2, FragmentDownloads.mService.getDownloadsSize());
		waitStatus("first.png", 2);
		waitStatus("second.png", 2);
		// first resumes with one ranged request from its half, while second, which never started,
		// is fetched whole.
		assertEquals(Arrays.asList("/first.png bytes=" + SIZE / 2 + "-"), ranges);
		assertLanded("first.png");
		assertLanded("second.png");
	}

	@Test
	public void buyButtonShowsTheServersProductName() throws Exception {
		// The stub server supplies the product details that the buy button shows.
		stubserver.StubServer.start();
		startHome(0);
		final TextView buy = (TextView) home.getFragDownloads().getView().findViewById(R.id.buy_button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Premium Upgrade".equals(buy.getText().toString());
			}
		});
		assertEquals(View.VISIBLE, buy.getVisibility());
		// The product name is also saved in preferences.
		assertEquals("Premium Upgrade", app.getSharedPreferences("dm_preferences", 0).getString("product_name", null));
	}
}
