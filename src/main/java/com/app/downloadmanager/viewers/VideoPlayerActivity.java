/*
 * Plays one video file through a MediaPlayer drawing on a SurfaceView. onCreate starts an
 * asynchronous prepare. onPrepared sets the prepared flag, sizes the seek bar in milliseconds,
 * fits the surface and starts playback; until then play and seek are ignored. While playing, a
 * Handler runnable redraws the position once a second, and every start or pause cancels that chain
 * first so only one runs.
 */
package com.app.downloadmanager.viewers;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;

import java.io.IOException;

/**
 * Plays the video of the "file" extra on a SurfaceView, with play, pause, a seek bar, the position
 * and the duration. Starting the video pauses the audio player.
 */
public class VideoPlayerActivity extends ViewerActivity implements View.OnClickListener,
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener {

	public static final String PAUSE_AUDIO_PLAYER_ACTION = "com.app.downloadmanager.pauseaudioplayer";

	private MediaPlayer mp;
	/**
	 * False until onPrepared; it guards start, pause and seekTo, which are invalid on an
	 * unprepared MediaPlayer.
	 */
	private boolean prepared;
	private SurfaceView surfaceView;
	private View play;
	private View pause;
	private SeekBar seekBar;
	private TextView currentPosition;
	private TextView duration;
	private final Handler handler = new Handler();
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			showPosition();
			// Reschedules itself only while playing, so a pause or the end of the video lets the
			// chain stop on its own.
			if (mp.isPlaying())
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);
		FFile file = (FFile) getIntent().getSerializableExtra("file");

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		play = findViewById(R.id.playImageButton);
		pause = findViewById(R.id.pauseImageButton);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		currentPosition = (TextView) findViewById(R.id.currentPositionTimeTextView);
		duration = (TextView) findViewById(R.id.durationTextView);
		((TextView) findViewById(R.id.videoName)).setText(file.getName());
		play.setOnClickListener(this);
		pause.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		surfaceView.getHolder().addCallback(this);
		showPlaying(false);

		mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		try {
			mp.setDataSource(file.getFullPath());
			mp.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A path the player cannot open closes the screen.
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses the video and stops its updater.
		pauseVideo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The updater is removed before release so it cannot call the released player.
		handler.removeCallbacks(progressUpdater);
		mp.release();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		// The maximum equals the duration in ms, so progress values are positions and can be
		// passed straight to seekTo.
		seekBar.setMax(player.getDuration());
		duration.setText(formatTime(player.getDuration()));
		// Fits the surface to the video's proportions inside the screen.
		View parent = (View) surfaceView.getParent();
		int w = player.getVideoWidth(), h = player.getVideoHeight();
		if (w > 0 && h > 0 && parent.getWidth() > 0 && parent.getHeight() > 0) {
			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			// The smaller ratio keeps the whole frame inside the parent, e.g. 640x360 in 1080x1920
			// gives min(1.6875, 5.33) = 1.6875, so 1080x607. The fit is skipped while either size
			// is still 0.
			float scale = Math.min((float) parent.getWidth() / w, (float) parent.getHeight() / h);
			lp.width = (int) (w * scale);
			lp.height = (int) (h * scale);
			surfaceView.setLayoutParams(lp);
		}
		playVideo();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		showPlaying(false);
		showPosition();
	}

	@Override
	public void onClick(View v) {
		if (v == play)
			playVideo();
		else if (v == pause)
			pauseVideo();
	}

	private void playVideo() {
		if (!prepared)
			return;
		// Music stops under a video.
		sendBroadcast(new Intent(PAUSE_AUDIO_PLAYER_ACTION));
		mp.start();
		showPlaying(true);
		// Dropping a pending run before posting keeps a second play click from starting a second
		// once-a-second chain.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	private void pauseVideo() {
		if (prepared && mp.isPlaying())
			mp.pause();
		showPlaying(false);
		handler.removeCallbacks(progressUpdater);
	}

	private void showPlaying(boolean playing) {
		play.setVisibility(playing ? View.GONE : View.VISIBLE);
		pause.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void showPosition() {
		seekBar.setProgress(mp.getCurrentPosition());
		currentPosition.setText(formatTime(mp.getCurrentPosition()));
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser && prepared) {
			// Only user drags seek; the updater's own setProgress calls arrive with fromUser
			// false.
			mp.seekTo(progress);
			currentPosition.setText(formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The player draws only once it has a display, and the surface can be created after the
		// prepare has started.
		mp.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A new surface is handed to the player when the screen comes back.
	}

	/**
	 * Milliseconds as m:ss, e.g. 125000 gives 2:05.
	 */
	static String formatTime(int ms) {
		// Counts whole seconds, so 125999 ms still shows 2:05; minutes are not split into hours.
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
