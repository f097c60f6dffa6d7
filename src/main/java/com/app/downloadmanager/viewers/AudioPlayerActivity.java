/*
 * Binds to AudioPlayerService, mirrors its state on screen and routes the buttons and seek bar
 * back to it. onCreate starts and binds the service. Once bound, the connection registers this
 * screen as the listener and, on a fresh launch with a song list, hands over the list, the
 * collection name and the start index. The visible flag, kept by onStart and onStop, decides
 * whether the service's foreground notification is dropped or raised. It is needed because binding
 * can finish before or after the screen shows. Repeat and shuffle live in shared preferences,
 * written here and drawn by showModes.
 */
package com.app.downloadmanager.viewers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;

import java.util.ArrayList;

/**
 * The screen of AudioPlayerService. Opened from a file list it hands the service the folder's songs
 * ("songs", "collectionName") and plays "current"; opened from the notification or the widget
 * ("from_remoteview") it shows the song that is playing. While the screen is away and music plays,
 * the service shows its notification.
 */
public class AudioPlayerActivity extends ViewerActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, AudioPlayerService.OnAudioValuesChangeListener {

	/**
	 * Null until the binding connects and again after a disconnect; the handlers check it before
	 * use.
	 */
	private AudioPlayerService service;
	/**
	 * True only for a fresh launch with a song list, and reset by the first connection so a later
	 * reconnect does not restart playback.
	 */
	private boolean startPlaying;
	/**
	 * True between onStart and onStop; it is read when the binding arrives, since onStart may
	 * already have run while the service was still null.
	 */
	private boolean visible;
	private SharedPreferences prefs;
	private TextView songName;
	private TextView collectionName;
	private TextView currentTime;
	private TextView duration;
	private ImageView thumb;
	private SeekBar seekBar;
	private View play;
	private View pause;
	private View repeatModeButton;
	private View shuffleModeButton;

	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((AudioPlayerService.AudioPlayerBinder) binder).getService();
			service.setOnAudioProgressListener(AudioPlayerActivity.this);
			if (startPlaying) {
				startPlaying = false;
				Intent intent = getIntent();
				service.init((ArrayList<Song>) intent.getSerializableExtra("songs"));
				service.setCollectionName(intent.getStringExtra("collectionName"));
				service.play(intent.getIntExtra("current", 0));
			}
			if (visible)
				service.stopForgroundNotification();
			// Fills the screen from what the service reports, so a screen opened from the
			// notification shows the song already playing.
			showSong(service.getCurrentPlayingSong());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the reference cleared, the click and seek handlers ignore input until a new
			// binding.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player_activity);
		prefs = getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE);

		songName = (TextView) findViewById(R.id.songName);
		collectionName = (TextView) findViewById(R.id.collectionNametextView);
		currentTime = (TextView) findViewById(R.id.currentTime);
		duration = (TextView) findViewById(R.id.duration);
		thumb = (ImageView) findViewById(R.id.thumbImageView);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		play = findViewById(R.id.play);
		pause = findViewById(R.id.pause);
		repeatModeButton = findViewById(R.id.repeatModeButton);
		shuffleModeButton = findViewById(R.id.shuffleModeButton);
		// Progress is a percentage of the song, not milliseconds; showSong and onProgressChanged
		// convert between the two.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(this);
		for (View v : new View[] { play, pause, findViewById(R.id.next), findViewById(R.id.previous),
				repeatModeButton, shuffleModeButton })
			v.setOnClickListener(this);
		showModes();
		// With no service yet this blanks the names, shows play and sets both times to 0:00.
		showSong(null);

		// From the notification or the widget the playing song is shown, not restarted.
		startPlaying = savedInstanceState == null && getIntent().hasExtra("songs")
				&& !getIntent().getBooleanExtra("from_remoteview", false);
		Intent serviceIntent = new Intent(this, AudioPlayerService.class);
		// Started as well as bound, so the service keeps running after onDestroy unbinds.
		startService(serviceIntent);
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		visible = true;
		if (service != null) {
			// On a return to the screen with the service already bound, the notification goes away
			// and the screen catches up with song changes made while it was hidden.
			service.stopForgroundNotification();
			showSong(service.getCurrentPlayingSong());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		visible = false;
		// A notification only for a current song that is not paused; a stopped or paused player
		// leaves none.
		if (service != null && service.getCurrentPlayingSong() != null && !service.isPaused())
			service.startForgroundNotification();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.repeatModeButton) {
			// 0 no repeat, 1 repeat all, 2 repeat one; the service reads the change.
			int mode = prefs.getInt(PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_PREFRENCES_NAME, 0);
			// Cycles the three modes, e.g. 2 becomes (2 + 1) % 3 = 0; commit writes before
			// returning, and then the button is redrawn.
			prefs.edit().putInt(PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_PREFRENCES_NAME, (mode + 1) % 3)
					.commit();
			showModes();
		} else if (id == R.id.shuffleModeButton) {
			boolean shuffle = prefs.getBoolean(PreferencesConstants.AUDIOPLAYER_SHUFFLE_MODE_PREFRENCES_NAME, false);
			prefs.edit().putBoolean(PreferencesConstants.AUDIOPLAYER_SHUFFLE_MODE_PREFRENCES_NAME, !shuffle).commit();
			showModes();
		} else if (service != null) {
			if (id == R.id.play)
				service.resume();
			else if (id == R.id.pause)
				service.pause();
			else if (id == R.id.next)
				service.next();
			else if (id == R.id.previous)
				service.previous();
			showSong(service.getCurrentPlayingSong());
		}
	}

	private void showModes() {
		int mode = prefs.getInt(PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_PREFRENCES_NAME, 0);
		repeatModeButton.setBackgroundResource(mode == PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_REPEAT_ONE
				? R.drawable.audioplayer_trackmode_repeatone_active
				: mode == PreferencesConstants.AUDIOPLAYER_REPEAT_MODE_REPEAT ? R.drawable.audioplayer_trackmode_repeat_active
				: R.drawable.audioplayer_trackmode_repeat);
		shuffleModeButton.setBackgroundResource(prefs.getBoolean(
				PreferencesConstants.AUDIOPLAYER_SHUFFLE_MODE_PREFRENCES_NAME, false)
				? R.drawable.audioplayer_trackmode_shuffle_pressed : R.drawable.audioplayer_trackmode_shuffle);
	}

	private void showSong(Song song) {
		Bitmap art = null;
		if (song == null) {
			songName.setText("");
			collectionName.setText("");
			showPlaying(false);
		} else {
			songName.setText(song.getTitle() != null ? song.getTitle() : song.getName());
			collectionName.setText(service.getCollectionName());
			if (song.getThumbPath() != null)
				art = BitmapFactory.decodeFile(song.getThumbPath());
			showPlaying(!service.isPaused());
		}
		if (art != null)
			thumb.setImageBitmap(art);
		else
			thumb.setImageResource(R.drawable.audioplayer_default_album_art);
		int length = service != null ? service.getCurrentPlayingSongDuration() : 0;
		int position = service != null && song != null ? service.getCurrentPlayingTimePosition() : 0;
		duration.setText(VideoPlayerActivity.formatTime(length));
		currentTime.setText(VideoPlayerActivity.formatTime(position));
		// Long arithmetic keeps position * 100 within range; e.g. 30000 ms of 120000 ms gives 25.
		// A length of 0 (no service or no song) skips the division.
		seekBar.setProgress(length > 0 ? (int) (position * 100L / length) : 0);
	}

	private void showPlaying(boolean playing) {
		play.setVisibility(playing ? View.GONE : View.VISIBLE);
		pause.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onAudioFileChangeListener(Song currentPlayingSong) {
		showSong(currentPlayingSong);
	}

	@Override
	public void onAudioProgressListener(int progressPercent, int progresTimePosition) {
		seekBar.setProgress(progressPercent);
		currentTime.setText(VideoPlayerActivity.formatTime(progresTimePosition));
	}

	@Override
	public void onFinishPlaying() {
		showPlaying(false);
	}

	@Override
	public void onPlaying() {
		showPlaying(true);
	}

	@Override
	public void onServiceStop() {
		// Stop from the notification ends the player.
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Only user drags change the label, previewing the target time, e.g. 25 on a 120000 ms
		// song shows 0:30; the seek itself waits for onStopTrackingTouch.
		if (fromUser && service != null)
			currentTime.setText(VideoPlayerActivity.formatTime(
					(int) (service.getCurrentPlayingSongDuration() * progress / 100L)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		if (service != null)
			service.startEditingPlayingPosition();
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (service != null) {
			// Sends the final percentage, then ends the editing state opened in
			// onStartTrackingTouch.
			service.setPlayingProgress(bar.getProgress());
			service.stopEditingPlayingPosition();
		}
	}
}
