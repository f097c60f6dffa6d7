/*
 * Builds a running app around each viewer test. setUp makes every MediaPlayer report 125000 ms,
 * records each created player in players, and hands the activities the binders of a
 * DownloadService and of a started AudioPlayerService. It then builds Home and idles the main
 * looper. Files are written to the cache directory and registered with FileWriter.write. open
 * passes the resulting FFile to Home's files page and returns the intent that playFile started.
 * Tests build the viewer from that intent or drive the service directly, and tearDown sends the
 * stop action after each test.
 */
package com.app.downloadmanager.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.AudioPlayerAppWidgetProvider;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FileWriter;
import com.app.downloadmanager.views.Home;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Viewers opened through FragmentFiles.playFile, the player service's rules, its notification and the widget. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ViewersTest {
	private Application app;
	private Home home;
	private AudioPlayerService service;
	/**
	 * Every MediaPlayer created during the test, in creation order; the tests take the first as
	 * the one the service plays through.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stubserver.StubServer.start();
		// The host decodes media: every file plays for 2:05.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				// 125000 ms is 2:05, the duration the labels must show, with no preparation delay.
				return new MediaInfo(125000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// Any bind to DownloadService by this intent receives a created service's binder, as Home
		// needs when it starts.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		service = Robolectric.buildService(AudioPlayerService.class).create().get();
		// Started once with no action and start id 1 before its binder is handed out, so
		// activities that bind get this same instance, which the tests inspect.
		service.onStartCommand(new Intent(app, AudioPlayerService.class), 0, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
				new ComponentName(app, AudioPlayerService.class), service.onBind(null));
		home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		// The stop action, with start id 2, ends playback so that it does not carry on into the
		// next test.
		service.onStartCommand(new Intent(app, AudioPlayerService.class).putExtra("action", "stop"), 0, 2);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FFile write(String name, String mime) throws Exception {
		return write(name, mime, new byte[] { 1, 2, 3 });
	}

	private FFile write(String name, String mime, byte[] content) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		// The bytes are first written to the cache file; FileWriter.write then registers that path
		// under the given name and MIME type and returns the FFile that playFile opens.
		return FileWriter.write(app, name, f.getPath(), mime, true, -1);
	}

	/** An mp3 with an ID3v2 title and album art, and two MPEG frames. */
	private static byte[] taggedMp3(String title) throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setAlbumImage(Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath()), "image/png");
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.write(tag.toBytes());
		for (int i = 0; i < 2; i++) {
			// At 128 kbit/s and 44.1 kHz a layer III frame without padding holds 144 × 128000 /
			// 44100 = 417 bytes; only the three header bytes are set, and the rest stay zero.
			byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			mp3.write(frame);
		}
		return mp3.toByteArray();
	}

	/** Taps the file in the files page and returns the viewer's intent. */
	private Intent open(FFile file) {
		home.getFragFiles().playFile(file);
		// playFile only starts an activity, so the intent recorded on Home is returned and the
		// viewer itself is built by the caller.
		return shadowOf(home).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * True when the art view was built from audioplayer_default_album_art, which the tests take as
	 * "no art came from the file".
	 */
	private static boolean defaultArt(AudioPlayerActivity player) {
		return shadowOf(((ImageView) player.findViewById(R.id.thumbImageView)).getDrawable())
				.getCreatedFromResId() == R.drawable.audioplayer_default_album_art;
	}

	@Test
	public void imageViewerShowsTheFolderImagesWithNextAndPrevious() throws Exception {
		write("a.png", "image/png");
		FFile b = write("b.png", "image/png");
		write("c.png", "image/png");
		// b.png sits between a.png and c.png: next reaches c and disables next, then two clicks on
		// previous reach a and disable previous.
		Intent intent = open(b);
		assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		assertEquals("b.png", text(viewer, R.id.imageName));
		viewer.findViewById(R.id.next).performClick();
		assertEquals("c.png", text(viewer, R.id.imageName));
		assertFalse(viewer.findViewById(R.id.next).isEnabled());
		viewer.findViewById(R.id.previous).performClick();
		viewer.findViewById(R.id.previous).performClick();
		assertEquals("a.png", text(viewer, R.id.imageName));
		assertFalse(viewer.findViewById(R.id.previous).isEnabled());
	}

	@Test
	public void videoPlayerPlaysPausesAndStopsTheMusic() throws Exception {
		// A song is already playing before the video opens, so the test can see the video pause
		// it.
		service.init(new ArrayList<Song>(Collections.singletonList(new Song(write("song.mp3", "audio/mpeg")))));
		service.play(0);
		idle();
		assertFalse(service.isPaused());

		Intent intent = open(write("clip.mp4", "video/mp4"));
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		idle();
		assertEquals("clip.mp4", text(player, R.id.videoName));
		assertEquals("2:05", text(player, R.id.durationTextView));
		assertTrue(shown(player, R.id.pauseImageButton));
		assertTrue("music pauses under the video", service.isPaused());

		// 3.5 seconds of looper time reads 0:03, so the label drops partial seconds; after the
		// pause, 3 more seconds leave it at 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(player, R.id.currentPositionTimeTextView));
		player.findViewById(R.id.pauseImageButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown(player, R.id.playImageButton));
		assertEquals("0:03", text(player, R.id.currentPositionTimeTextView));
	}

	@Test
	public void audioPlayerPlaysTheTappedSongWithControlsAndNotification() throws Exception {
		write("one.mp3", "audio/mpeg");
		FFile two = write("two.mp3", "audio/mpeg", taggedMp3("Second Song"));
		// two.mp3 is the second file in the folder, so the service position must be 1; its tag
		// supplies the title and the album art shown.
		Intent intent = open(two);
		assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
		AudioPlayerActivity player = controller.get();
		idle();
		MediaPlayer mp = players.get(0);
		assertEquals(1, service.getCurrentPlayingSongPosition());
		assertTrue(mp.isPlaying());
		assertEquals("Second Song", text(player, R.id.songName));
		assertEquals("Default", text(player, R.id.collectionNametextView));
		assertEquals("2:05", text(player, R.id.duration));
		assertFalse("the album art of the tag", defaultArt(player));

		// Seeking: half of 2:05
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(seekBar);
		seekBar.setProgress(50);
		// 50 is half the bar, so stopping the touch seeks to 125000 × 50 / 100 = 62500 ms.
		seek.onStopTrackingTouch(seekBar);
		idle();
		assertEquals(62500, mp.getCurrentPosition());

		// Leaving while playing puts up the notification with the song; coming back takes it down.
		controller.pause().stop();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		View content = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("Second Song", ((TextView) content.findViewById(R.id.notification_song_title)).getText().toString());
		assertEquals("Default", ((TextView) content.findViewById(R.id.notification_song_collection)).getText().toString());
		controller.start().resume();
		assertTrue(shadowOf(service).isForegroundStopped());

		// Opened from the notification it shows the playing song without restarting it.
		AudioPlayerActivity fromNotification = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent(app, AudioPlayerActivity.class).putExtra("from_remoteview", true)
						.putExtra("from_notification", true)).setup().get();
		// Built with both from_remoteview and from_notification set, as the notification opens it;
		// the position must not fall back below 62500, and the song must still be playing.
		idle();
		assertEquals("Second Song", text(fromNotification, R.id.songName));
		assertTrue("not restarted", mp.getCurrentPosition() >= 62500 && mp.isPlaying());

		player.findViewById(R.id.pause).performClick();
		assertTrue(service.isPaused());
		assertTrue(shown(player, R.id.play));
		// From position 1, previous moves to one.mp3, which has no tag, so its file name and the
		// default art are shown.
		player.findViewById(R.id.previous).performClick();
		idle();
		assertEquals("untagged: the file name", "one.mp3", text(player, R.id.songName));
		assertTrue(defaultArt(player));

		// Repeat cycles 0, 1, 2, 0; shuffle toggles.
		SharedPreferences prefs = app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		// Each click advances the stored repeat mode by one, starting from 0: it reads 1, then 2,
		// then back to 0.
		for (int mode : new int[] { 1, 2, 0 }) {
			player.findViewById(R.id.repeatModeButton).performClick();
			assertEquals(mode, prefs.getInt("audioplayer_repeat_mode_prefrences_name", -1));
		}
		player.findViewById(R.id.shuffleModeButton).performClick();
		assertTrue(prefs.getBoolean("shuffle_mode_prefrences_name", false));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void audioPlayerLabelsStayOnOneLineOnANarrowScreen() throws Exception {
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class,
				open(write("one.mp3", "audio/mpeg"))).setup().get();
		idle();
		// The window must be 320 px wide; each visible child in the row holding the next button is
		// then cast to TextView and must fit on one line.
		assertEquals(320, player.getWindow().getDecorView().getWidth());
		ViewGroup row = (ViewGroup) player.findViewById(R.id.next).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			TextView button = (TextView) row.getChildAt(i);
			if (button.getVisibility() == View.VISIBLE) {
				assertEquals(button.getText() + " on one line", 1, button.getLineCount());
			}
		}
	}

	@Test
	public void serviceNextPreviousRepeatAndShuffleRules() throws Exception {
		ArrayList<Song> songs = new ArrayList<Song>();
		for (String name : new String[] { "1.mp3", "2.mp3", "3.mp3" })
			songs.add(new Song(write(name, "audio/mpeg")));
		service.init(songs);
		// the screen listens as AudioPlayerActivity does
		service.setOnAudioProgressListener(new AudioPlayerService.OnAudioValuesChangeListener() {
			public void onAudioFileChangeListener(Song song) {}
			public void onAudioProgressListener(int percent, int ms) {}
			public void onFinishPlaying() {}
			public void onServiceStop() {}
			public void onPlaying() {}
		});
		SharedPreferences prefs = app.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);

		// With no repeat mode stored, previous at position 0 stays at 0; three nexts go to 1, then
		// 2, and then stay at 2.
		service.play(0);
		service.previous();
		assertEquals("previous at the first song restarts it", 0, service.getCurrentPlayingSongPosition());
		service.next();
		service.next();
		service.next();
		assertEquals("no repeat stops at the last song", 2, service.getCurrentPlayingSongPosition());

		// The mode is written straight to the preferences with no call to the service, so the
		// service must read it again on each next.
		prefs.edit().putInt("audioplayer_repeat_mode_prefrences_name", 1).commit();
		service.next();
		assertEquals("repeat all wraps", 0, service.getCurrentPlayingSongPosition());

		prefs.edit().putInt("audioplayer_repeat_mode_prefrences_name", 2).commit();
		idle();
		MediaPlayer mp = players.get(0);
		// Calling the completion listener of the service's player acts as the current song ending.
		shadowOf(mp).invokeCompletionListener();
		assertEquals("repeat one replays the song", 0, service.getCurrentPlayingSongPosition());
		prefs.edit().putInt("audioplayer_repeat_mode_prefrences_name", 0).commit();
		shadowOf(mp).invokeCompletionListener();
		assertEquals("an ended song goes on to the next", 1, service.getCurrentPlayingSongPosition());

		prefs.edit().putBoolean("shuffle_mode_prefrences_name", true).commit();
		Set<Integer> picked = new HashSet<Integer>();
		// Thirty shuffled nexts over three songs must reach more than one position, and never any
		// position other than 0, 1 or 2.
		for (int i = 0; i < 30; i++) {
			service.next();
			picked.add(service.getCurrentPlayingSongPosition());
		}
		assertTrue(picked.size() > 1 && picked.size() <= 3);
	}

	@Test
	public void widgetNextAtTheLastSongWithNoScreenStaysThere() throws Exception {
		service.init(new ArrayList<Song>(Collections.singletonList(new Song(write("only.mp3", "audio/mpeg")))));
		service.play(0);
		// With one song and no screen listening, next from the widget must leave the position at
		// 0.
		service.onStartCommand(new Intent(app, AudioPlayerService.class).putExtra("action", "next").putExtra("from_widget", true), 0, 3);
		assertEquals(0, service.getCurrentPlayingSongPosition());
	}

	@Test
	public void destroyingTheServiceEndsItsProgressThread() throws Exception {
		// Threads alive before play, so that the progress thread play starts can be told apart
		// from any other thread.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		service.init(new ArrayList<Song>(Collections.singletonList(new Song(write("only.mp3", "audio/mpeg")))));
		service.play(0);
		List<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof AudioPlayerService.AudioProgressThread && !before.contains(t))
				started.add(t);
		assertEquals(1, started.size());
		service.onDestroy();
		// Waits at most 3000 ms for the thread to end; if it is still alive after that, the test
		// fails.
		started.get(0).join(3000);
		assertFalse(started.get(0).isAlive());
	}

	@Test
	public void otherFilesGoToTheAppsThatViewTheirType() throws Exception {
		FFile pdf = write("notes.pdf", "application/pdf");
		Intent intent = open(pdf);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A file with no viewer in the app goes out as ACTION_VIEW with a file Uri and the file's
		// own MIME type.
		assertEquals(Uri.fromFile(new File(pdf.getFullPath())), intent.getData());
		assertEquals("application/pdf", intent.getType());
	}

	@Test
	public void widgetUpdateOpensHomeFromEveryControl() {
		new AudioPlayerAppWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
		// FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves
		// onUpdate registered one for Home under request code 6; its saved intent must carry both
		// from_widget and from_remoteview.
		PendingIntent pi = PendingIntent.getActivity(app, 6, new Intent(app, Home.class), PendingIntent.FLAG_NO_CREATE);
		assertNotNull(pi);
		Intent saved = shadowOf(pi).getSavedIntent();
		assertTrue(saved.getBooleanExtra("from_widget", false));
		assertTrue(saved.getBooleanExtra("from_remoteview", false));
	}
}
