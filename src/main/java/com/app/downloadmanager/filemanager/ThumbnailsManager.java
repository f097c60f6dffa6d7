package com.app.downloadmanager.filemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.ThumbnailGenerator;

import java.util.WeakHashMap;

/**
 * Icons and thumbnails of files. Thumbnails (images, video frames, mp3 album art) are made by
 * ThumbnailGenerator and kept in a memory cache of 1/8 of the app's memory class.
 */
public class ThumbnailsManager {
	/**
	 * Static: every instance shares one cache, created by the first constructor.
	 */
	private static LruCache<String, Bitmap> cache;
	/** The file each ImageView waits for, so a recycled row doesn't get an old thumbnail. */
	private static final WeakHashMap<ImageView, FFile> pending = new WeakHashMap<ImageView, FFile>();

	private final Context context;

	public ThumbnailsManager(Context context) {
		// The application context keeps no Activity alive.
		this.context = context.getApplicationContext();
		synchronized (ThumbnailsManager.class) {
			if (cache == null) {
				int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
				// In bytes: a memory class of 64 gives 64 * 1048576 / 8 = 8388608 bytes.
				cache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						// A 96x96 ARGB_8888 bitmap counts 384 * 96 = 36864 bytes.
						return value.getRowBytes() * value.getHeight();
					}
				};
			}
		}
	}

	/** The icon of a file of type. */
	public Drawable getDefaultThumb(FFileType type) {
		int id;
		switch (type) {
		case VIDEO:
			id = R.drawable.file_icon_video;
			break;
		case IMAGE:
			id = R.drawable.file_icon_image;
			break;
		case AUDIO:
			id = R.drawable.file_icon_audio;
			break;
		case ARCHIVE:
			id = R.drawable.file_icon_zip;
			break;
		case DOCUMENT:
			id = R.drawable.file_icon_txt;
			break;
		default:
			id = R.drawable.file_icon_unknown;
		}
		return context.getResources().getDrawable(id);
	}

	/**
	 * Shows file in view: its thumbnail if cached, else its type's icon while the thumbnail of an
	 * image, video or mp3 is made in the background. Call on the UI thread.
	 */
	@SuppressLint("NewApi")
	public void loadThumb(final FFile file, final ImageView view, final int size) {
		// Set before the cache check so a task still running for the view's previous file won't
		// draw over this one.
		pending.put(view, file);
		// The size is in the key: one file at two sizes is two entries.
		final String key = file.getId() + "_" + size;
		Bitmap b = cache.get(key);
		if (b != null) {
			view.setImageBitmap(b);
			return;
		}
		final FFileType type = file.getType();
		view.setImageDrawable(getDefaultThumb(type));
		if (type != FFileType.IMAGE && type != FFileType.VIDEO && type != FFileType.AUDIO)
			return;
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				String path = file.getFullPath();
				try {
					Bitmap b = type == FFileType.IMAGE ? ThumbnailGenerator.getImageThumbnail(path, size)
							: type == FFileType.VIDEO ? ThumbnailGenerator.getVideoThumbnail(path, size)
							: ThumbnailGenerator.getAudioThumbnail(path, size);
					// A null result isn't cached, so a failed thumbnail is tried again on the next
					// load.
					if (b != null)
						cache.put(key, b);
					return b;
				} catch (RuntimeException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread; drops the bitmap if the view was given another file
				// meanwhile.
				if (result != null && file.equals(pending.get(view)))
					view.setImageBitmap(result);
			}
		};
		// From Honeycomb on, execute() runs tasks one at a time; the pool lets thumbnails load in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
