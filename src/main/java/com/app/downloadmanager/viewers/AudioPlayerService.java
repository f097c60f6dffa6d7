/*
 * Plays a list of local audio files inside a bound Android service and mirrors the current song
 * and its play or pause state onto a home-screen widget and a custom notification. Screens bind
 * through AudioPlayerBinder, hand over the list with init, then call play(position). Next,
 * previous and track completion all lead back into play, which resets and prepares the shared
 * MediaPlayer; playback starts in the prepared callback. Widget and notification buttons return as
 * service starts carrying an "action" extra, which onStartCommand routes to the same methods. A
 * background thread polls the player once a second and posts progress through a main-thread
 * handler to the single registered listener.
 */
package com.app.downloadmanager.viewers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.app.downloadmanager.AudioPlayerAppWidgetProvider;
import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;
import com.app.downloadmanager.views.Home;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listening to shared preferences lets shuffle and repeat changes made elsewhere take effect at
 * the next track change without restarting the service.
 */
public class AudioPlayerService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * One player is reused for every song: play resets it before loading each file, and onDestroy
	 * releases it.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private List<Song> songs = new ArrayList<Song>();
	/**
	 * Index into songs of the loaded song, or -1 before anything has played; resume, next,
	 * previous and stop do nothing while it is -1, and getCurrentPlayingSong returns null.
	 */
	private int currentPosition = -1;
	private final IBinder mBinder = new AudioPlayerBinder();
	private OnAudioValuesChangeListener audioValuesChangeListener;
	/**
	 * Length in milliseconds of the loaded song, set in the prepared callback; both the progress
	 * percent and setPlayingProgress scale by it.
	 */
	private int duration;
	/**
	 * True between startEditingPlayingPosition and stopEditingPlayingPosition; the handler
	 * withholds progress updates meanwhile so posted positions do not overwrite the one being
	 * chosen.
	 */
	private boolean isEditionPlayingPosition;
	/**
	 * The one notification built in onCreate; updateRemoteViews edits its content view in place
	 * and reposts it.
	 */
	private static Notification notification;
	private static NotificationManager mNotificationManager;
	private Bitmap defaultAlbumArt;
	public static final int NOTIFY_ID = 11111;
	/**
	 * Set only by the foreground start and stop methods; updateRemoteViews reposts the
	 * notification only while this is true.
	 */
	private boolean notificationIsVisible;
	/**
	 * Chooses which of the play and pause buttons is shown and suppresses progress delivery; play
	 * clears it, while pause and a failed load set it.
	 */
	private boolean paused;
	private SharedPreferences prefs;
	private boolean isInShuffleMode;
	private int repeatMode;
	/**
	 * Second line of the notification; updateRemoteViews truncates this field itself, so
	 * getCollectionName may return the shortened text.
	 */
	private String collectionName = "Collection";
	/**
	 * Last time position in milliseconds delivered to the listener; only the handler and the
	 * setter write it.
	 */
	private int currentPlayingTimePosition;

	/**
	 * A single instance is started by play and reused for every later song; its own paused flag is
	 * separate from the service's and only ends the loop.
	 */
	class AudioProgressThread extends Thread {
		boolean paused;

		public void run() {
			super.run();
			// Runs until the stop action or onDestroy sets the paused flag. It posts about once per
			// second through the handler, so listener calls happen on the main thread.
			while (!paused) {
				try {
					Thread.sleep(1000);
					Message message = handler.obtainMessage();
					// Percent played: 45,000 ms reached in a 180,000 ms song gives 45000 / 180000
					// = 0.25, times 100 = 25. The float cast avoids integer division, which would
					// give 0 until the very end.
					message.arg1 = (int) (((float) mp.getCurrentPosition() / duration) * 100);
					message.arg2 = mp.getCurrentPosition();
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// An update is dropped while seeking, while paused or with no listener, and then
			// currentPlayingTimePosition does not advance either.
			if (mp != null && audioValuesChangeListener != null
					&& !isEditionPlayingPosition && !paused) {
				currentPlayingTimePosition = msg.arg2;
				audioValuesChangeListener.onAudioProgressListener(msg.arg1,
						msg.arg2);
			}
		};
	};
	private AudioProgressThread audioProgressThread;
	/**
	 * Lets any component pause playback by sending the pause broadcast; it is registered in
	 * onStartCommand and unregistered in onDestroy.
	 */
	private final BroadcastReceiver pauseBroadcas = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};

	/**
	 * Control presses from the widget and notification buttons arrive here as service starts; a
	 * start without an "action" extra only opens the analytics session and registers the pause
	 * receiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Kontagent.startSession("YOUR_KONTAGENT_API_KEY", this,
				"production");
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("action")) {
			String action = intent.getExtras().getString("action");
			System.out.println(action);
			// The source extra only decides which analytics event is sent; the action itself is
			// handled the same way whatever its source.
			if (intent.getExtras().containsKey("from_widget")) {
				EasyTracker.getTracker().sendEvent("audioplayer", "control",
						"widget", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "control");
				params.put("st2", "widget");
				Kontagent.customEvent("audioplayer", params);
			} else if (intent.getExtras().containsKey("from_notification")) {
				EasyTracker.getTracker().sendEvent("audioplayer", "control",
						"notification", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "control");
				params.put("st2", "notification");
				Kontagent.customEvent("audioplayer", params);
			}
			if (action.equals("play")) {
				// Each listener call follows the service call, so a bound screen sees the new
				// state when it is told.
				resume();
				if (audioValuesChangeListener != null)
					audioValuesChangeListener.onPlaying();
			} else if (action.equals("pause")) {
				pause();
				if (audioValuesChangeListener != null)
					audioValuesChangeListener.onFinishPlaying();
			} else if (action.equals("next")) {
				next();
			} else if (action.equals("previous")) {
				previous();
			} else if (action.equals("stop")) {
				// Teardown order: release the player, tell the listener, leave the foreground and
				// remove the notification, reset the widget to idle, end the progress loop, then
				// stop the service.
				stop();
				if (audioValuesChangeListener != null)
					audioValuesChangeListener.onServiceStop();
				AudioPlayerService.this.stopForgroundNotification();
				initStateUpdate();
				if (audioProgressThread != null)
					audioProgressThread.paused = true;
				stopSelf();
				System.out.println("stop");
			}
		}
		registerReceiver(pauseBroadcas, new IntentFilter(
				"com.app.downloadmanager.pauseaudioplayer"));
		// START_STICKY lets the system restart the service after it is killed; such a restart can
		// deliver a null intent, which the check at the top handles.
		return START_STICKY;
	}

	/**
	 * Puts the widget into its idle look: prompt text, default art, play button shown, and every
	 * control opening the Home screen rather than sending a command.
	 */
	private void initStateUpdate() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				AudioPlayerAppWidgetProvider.class);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.appwidget_provider_layout);
		remoteViews.setTextViewText(R.id.widget_song_title, "Touche to select music.");
		remoteViews.setImageViewBitmap(R.id.art, defaultAlbumArt);
		remoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);
		Intent i = new Intent(this, Home.class);
		i.putExtra("from_remoteview", true);
		i.putExtra("from_widget", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent, so the extras set here
		// are the ones delivered.
		PendingIntent pi = PendingIntent.getActivity(this, 6, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_song_title, pi);
		remoteViews.setOnClickPendingIntent(R.id.art, pi);
		remoteViews.setOnClickPendingIntent(R.id.widget_play, pi);
		remoteViews.setOnClickPendingIntent(R.id.widget_pause, pi);
		remoteViews.setOnClickPendingIntent(R.id.widget_next, pi);
		remoteViews.setOnClickPendingIntent(R.id.widget_previous, pi);
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Rebuilds the widget views from scratch but edits the shared notification's view in place,
	 * then pushes both; with no song loaded nothing changes. Every state change calls it so both
	 * show the current title, art and button.
	 */
	private void updateRemoteViews() {
		// The notification is built in onCreate, so this needs onCreate to have run first.
		RemoteViews notificationRemoteViews = notification.contentView;
		
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		RemoteViews widgetRemoteViews = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.appwidget_provider_layout);
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				AudioPlayerAppWidgetProvider.class);
		String title;
		Bitmap thumbNail;
		Song song = getCurrentPlayingSong();
		if (song != null) {
			title = song.getTitle() == null ? "Unknown" : song.getTitle();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// On Gingerbread and newer, long text is cut: a 30-character title becomes its
				// first 22 characters plus "...", 25 characters in all.
				if (title.length() > 22)
					title = title.substring(0, 22) + "...";
				if (collectionName.length() > 22)
					collectionName = collectionName.substring(0, 22) + "...";
			}

			widgetRemoteViews.setTextViewText(R.id.widget_song_title, title);
			// A thumbnail file that cannot be decoded gives null, and the default art is shown
			// instead.
			thumbNail = BitmapFactory.decodeFile(song.getThumbPath());
			if (thumbNail != null) {
				notificationRemoteViews.setImageViewBitmap(R.id.notif_art,
						thumbNail);
				widgetRemoteViews.setImageViewBitmap(R.id.art, thumbNail);
			} else {
				notificationRemoteViews.setImageViewBitmap(R.id.notif_art,
						defaultAlbumArt);
				widgetRemoteViews.setImageViewBitmap(R.id.art, defaultAlbumArt);
			}
			notificationRemoteViews.setTextViewText(R.id.notification_song_title, title);
			notificationRemoteViews.setTextViewText(R.id.notification_song_collection, collectionName);
			// Exactly one of play and pause is visible on each surface, chosen by the paused flag.
			if (paused) {
				widgetRemoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
				widgetRemoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);
				
				notificationRemoteViews.setViewVisibility(R.id.notification_pause, View.GONE);
				notificationRemoteViews.setViewVisibility(R.id.notification_play, View.VISIBLE);
				
			} else {
				widgetRemoteViews.setViewVisibility(R.id.widget_play, View.GONE);
				widgetRemoteViews.setViewVisibility(R.id.widget_pause,
						View.VISIBLE);
				
				notificationRemoteViews.setViewVisibility(R.id.notification_play, View.GONE);
				notificationRemoteViews.setViewVisibility(R.id.notification_pause,
						View.VISIBLE);
			}
			// Widget buttons send start commands back to this service, while the title and art
			// open the player screen.
			Intent i = new Intent(this, AudioPlayerActivity.class);
			Intent intentPlay = new Intent(this, AudioPlayerService.class);
			Intent intentPause = new Intent(this, AudioPlayerService.class);
			Intent intentNext = new Intent(this, AudioPlayerService.class);
			Intent intentPrevious = new Intent(this, AudioPlayerService.class);
			i.putExtra("from_remoteview", true);
			i.putExtra("from_widget", true);
			intentPlay.putExtra("from_widget", true);
			intentPause.putExtra("from_widget", true);
			intentNext.putExtra("from_widget", true);
			intentPlay.putExtra("action", "play");
			intentPause.putExtra("action", "pause");
			intentNext.putExtra("action", "next");
			intentPrevious.putExtra("action", "previous");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(this, 6, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Each action uses its own request code from 2 to 5 because these intents differ only
			// in extras; with a shared code the system would treat them as the same PendingIntent.
			PendingIntent piPlay = PendingIntent.getService(this, 2, intentPlay,
					12);
			PendingIntent piPause = PendingIntent.getService(this, 3,
					intentPause, 13);
			PendingIntent piNext = PendingIntent.getService(this, 4, intentNext,
					14);
			PendingIntent piPrevious = PendingIntent.getService(this, 5,
					intentPrevious, 15);
			widgetRemoteViews.setOnClickPendingIntent(R.id.widget_song_title, pi);
			widgetRemoteViews.setOnClickPendingIntent(R.id.art, pi);
			widgetRemoteViews.setOnClickPendingIntent(R.id.widget_play, piPlay);
			widgetRemoteViews.setOnClickPendingIntent(R.id.widget_pause, piPause);
			widgetRemoteViews.setOnClickPendingIntent(R.id.widget_next, piNext);
			widgetRemoteViews.setOnClickPendingIntent(R.id.widget_previous,
					piPrevious);
			appWidgetManager.updateAppWidget(thisWidget, widgetRemoteViews);
			if (notificationIsVisible) {
				
				// A failed post is caught so it cannot interrupt the playback call that triggered
				// the update.
				try {
					mNotificationManager.notify(NOTIFY_ID, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EasyTracker.getInstance().setContext(this);
		defaultAlbumArt = BitmapFactory.decodeResource(getResources(),
				R.drawable.audioplayer_default_album_art);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		contentView.setImageViewBitmap(R.id.notif_art, defaultAlbumArt);
		contentView.setTextViewText(R.id.notification_song_title, "Touch to select music");
		contentView.setTextViewText(R.id.notification_song_collection, "");

		Intent intent = new Intent(getApplicationContext(),
				AudioPlayerActivity.class);
		intent.putExtra("from_remoteview", true);
		Intent intentPlay = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent intentPause = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent intentNext = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent intentStop = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		intent.putExtra("from_notification", true);
		intentPlay.putExtra("from_notification", true);
		intentPause.putExtra("from_notification", true);
		intentNext.putExtra("from_notification", true);
		intentStop.putExtra("from_notification", true);
		intentPlay.putExtra("action", "play");
		intentPause.putExtra("action", "pause");
		intentNext.putExtra("action", "next");
		intentStop.putExtra("action", "stop");
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);
		PendingIntent piPlay = PendingIntent.getService(getApplicationContext(),
				2, intentPlay, 12);
		PendingIntent piPause = PendingIntent.getService(getApplicationContext(),
				3, intentPause, 13);
		PendingIntent piNext = PendingIntent.getService(getApplicationContext(),
				4, intentNext, 14);
		// Request code 6 keeps the stop command separate from play, pause and next, which use 2 to
		// 4.
		PendingIntent piStop = PendingIntent.getService(getApplicationContext(),
				6, intentStop, 16);
		contentView.setOnClickPendingIntent(R.id.notification_play, piPlay);
		contentView.setOnClickPendingIntent(R.id.notification_pause, piPause);
		contentView.setOnClickPendingIntent(R.id.notification_next, piNext);
		contentView.setOnClickPendingIntent(R.id.notification_stop, piStop);
		notification = new Notification(R.drawable.ic_stat_example,
				"Tanso Media Center Audioplayer", System.currentTimeMillis());
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		prefs = getSharedPreferences("dm_preferences",
				Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		isInShuffleMode = prefs.getBoolean("shuffle_mode_prefrences_name",
				false);
		repeatMode = prefs.getInt(
				"audioplayer_repeat_mode_prefrences_name",
				0);
		System.out.println("onCreate audioService");
	}

	@Override
	public void onDestroy() {
		if (audioProgressThread != null)
			audioProgressThread.paused = true;
		mp.release();
		stopForgroundNotification();
		initStateUpdate();
		unregisterReceiver(pauseBroadcas);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Stores the list by reference; currentPosition is left as is, so it indexes the new list
	 * until the next play.
	 */
	public void init(List<Song> songsList) {
		this.songs = songsList;
	}

	/**
	 * Loads the song at position, which must be a valid index, and prepares it synchronously; the
	 * prepared callback records duration, starts playback and tells the listener.
	 */
	public void play(final int position) {
		System.out.println("play");
		paused = false;
		// Clearing every flag first leaves only the new song marked as playing.
		for (Song aSong : songs) {
			aSong.setPlaying(false);
		}
		currentPosition = position;
		songs.get(position).setPlaying(true);
		// reset returns the reused player to its idle state so a new data source can be set.
		mp.reset();
		try {
			File file = new File(songs.get(currentPosition).getFullPath());
			FileInputStream fin = new FileInputStream(file);
			try {
				// An offset of 0 and the full file length play the whole file through the open
				// descriptor.
				mp.setDataSource(fin.getFD(), 0, file.length());
			} finally {
				// The player keeps its own copy of the descriptor
				fin.close();
			}
			System.out.println("path=" + songs.get(currentPosition).getFullPath()
					);
			mp.prepare();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					duration = mediaPlayer.getDuration();
					mediaPlayer.start();
					if (audioValuesChangeListener != null)
						audioValuesChangeListener
								.onAudioFileChangeListener(getCurrentPlayingSong());
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// repeat mode 2: repeat the current song
					if (repeatMode == PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_REPEAT_ONE)
						play(currentPosition);
					else
						next();
				}
			});
			// The progress thread is started once and keeps running across songs.
			if (audioProgressThread == null) {
				audioProgressThread = new AudioProgressThread();
				audioProgressThread.start();
			}
		} catch (IOException e) {
			// Nothing plays: the song is not marked playing and the controls show play.
			songs.get(position).setPlaying(false);
			paused = true;
			e.printStackTrace();
		}
		// Runs after success or failure so the widget and notification match the outcome.
		updateRemoteViews();
	}

	public int getCurrentPlayingSongPosition() {
		return currentPosition;
	}

	public Song getCurrentPlayingSong() {
		return currentPosition == -1 ? null : songs.get(currentPosition);
	}
	
	public List<Song> getSongs() {
		return songs;
	}

	public int getCurrentPlayingSongDuration() {
		return duration;
	}

	public void pause() {
		System.out.println("pause");
		// paused is set before the views are rebuilt so they show the play button.
		paused = true;
		mp.pause();
		updateRemoteViews();
	}

	public void resume() {
		if (currentPosition != -1) {
			System.out.println("resume");
			paused = false;
			mp.start();
			updateRemoteViews();
		}
	}

	/**
	 * Without shuffle, with 5 songs at index 4: repeat-all wraps to 0 and plays song 0; otherwise
	 * index 5 is out of range, nothing new plays and the index goes back to 4.
	 */
	public void next() {
		if (currentPosition != -1) {
			System.out.println("next");
			if (isInShuffleMode) {
				// Shuffle picks any index from 0 to size minus 1, which can be the current song
				// again.
				currentPosition = (int) (Math.random() * songs.size());
				play(currentPosition);
			} else {
				++currentPosition;
				// repeat mode 1: wrap around to the first song
				if (repeatMode == PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_REPEAT) {
					if (currentPosition >= songs.size())
						currentPosition = 0;
					play(currentPosition);
				} else if (currentPosition < songs.size())
					play(currentPosition);
				else
					currentPosition = songs.size() - 1;
			}
			updateRemoteViews();
		}
	}
	
	public void previous() {
		if (currentPosition != -1) {
			System.out.println("previous");
			--currentPosition;
			if (currentPosition >= 0)
				play(currentPosition);
			else {
				play(0);
				currentPosition = 0;
			}
			updateRemoteViews();
		}
	}

	public void stop() {
		// Does nothing when no song was ever loaded; otherwise a playing song is paused before the
		// player is released.
		if (currentPosition != -1) {
			System.out.println("stop");
			try {
				if (mp.isPlaying())
					mp.pause();
				mp.release();
				updateRemoteViews();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes the service foreground with the shared notification; from then on updateRemoteViews
	 * reposts it after each change.
	 */
	public void startForgroundNotification() {
		startForeground(NOTIFY_ID, notification);
		notificationIsVisible = true;
	}

	public void stopForgroundNotification() {
		stopForeground(true);
		notificationIsVisible = false;
	}

	/**
	 * A seek is bracketed as startEditingPlayingPosition, setPlayingProgress,
	 * stopEditingPlayingPosition; progress updates are withheld in between.
	 */
	public void startEditingPlayingPosition() {
		isEditionPlayingPosition = true;
	}
	
	public void setPlayingProgress(int progress) {
		// progress is a percent: 40 on a 200,000 ms song seeks to 8,000,000 / 100.0 = 80,000 ms.
		mp.seekTo((int) (duration * progress / 100.0));
		// Playback restarts only inside an editing bracket and when not paused, so a seek made
		// while paused stays paused.
		if(!paused && isEditionPlayingPosition){
			mp.start();
			System.out.println(progress);
		}
	}

	public void stopEditingPlayingPosition() {
		isEditionPlayingPosition = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setOnAudioProgressListener(
			OnAudioValuesChangeListener onAudioProgressListener) {
		this.audioValuesChangeListener = onAudioProgressListener;
	}

	/**
	 * Returned from onBind; getService has package access, so only classes in this package reach
	 * the service through it.
	 */
	public class AudioPlayerBinder extends Binder {
		AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		repeatMode = prefs.getInt(
				"audioplayer_repeat_mode_prefrences_name",
				0);
		isInShuffleMode = prefs.getBoolean("shuffle_mode_prefrences_name",
				false);
	}

	/**
	 * Callbacks for the single registered listener: progress comes on the main thread through the
	 * handler, a file change comes from the prepared callback, and the other three follow control
	 * commands.
	 */
	public interface OnAudioValuesChangeListener {
		public void onAudioFileChangeListener(Song currentPlayingSong);

		/**
		 * progressPercent runs from 0 to 100; progresTimePosition is in milliseconds.
		 */
		public void onAudioProgressListener(int progressPercent,
				int progresTimePosition);

		public void onFinishPlaying();

		public void onServiceStop();

		public void onPlaying();
	}

	/**
	 * Logs each broadcast it receives and takes no other action.
	 */
	class MyRemoteControlEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("MyRemoteControlEventReceiver");
		}
	}

	/**
	 * May return the 22-character shortened form once updateRemoteViews has run with a song
	 * loaded.
	 */
	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
	
	public int getCurrentPlayingTimePosition() {
		return currentPlayingTimePosition;
	}
	
	/**
	 * The next delivered progress update overwrites this value.
	 */
	public void setCurrentPlayingTimePosition(int currentPlayingTimePosition) {
		this.currentPlayingTimePosition = currentPlayingTimePosition;
	}
}
