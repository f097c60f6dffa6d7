package com.app.downloadmanager.filemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.ThumbnailGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * Icons and thumbnails of files. Thumbnails (images, video frames, mp3 album art) are made by
 * ThumbnailGenerator and kept in a memory cache of 1/8 of the app's memory class and as PNGs in
 * the cache folder.
 */
public class ThumbnailsManager {
	private static LruCache<String, Bitmap> cache;
	/** The file each ImageView waits for, so a recycled row doesn't get an old thumbnail. */
	private static final WeakHashMap<ImageView, FFile> pending = new WeakHashMap<ImageView, FFile>();

	private final Context context;

	public ThumbnailsManager(Context context) {
		this.context = context.getApplicationContext();
		synchronized (ThumbnailsManager.class) {
			if (cache == null) {
				int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
				cache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						return value.getRowBytes() * value.getHeight();
					}
				};
			}
		}
	}

	/** The icon of a file of type. */
	public Drawable getDefaultThumb(FFileType type) {
		int id;
		switch (type == null ? FFileType.UNKNOWN : type) {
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

	private static boolean hasThumb(FFile file) {
		FFileType t = file.getType();
		return !file.isDirectory() && (t == FFileType.IMAGE || t == FFileType.VIDEO || t == FFileType.AUDIO);
	}

	private File thumbFile(FFile file, int size) {
		return new File(new File(context.getCacheDir(), "thumbs"), file.getId() + "_" + size + ".png");
	}

	/**
	 * The size x size thumbnail of an image, video or mp3 file, null if it has none. The first
	 * call per file decodes it: call it off the UI thread.
	 */
	private Bitmap getThumb(FFile file, int size) {
		if (!hasThumb(file))
			return null;
		String key = file.getId() + "_" + size;
		Bitmap b = cache.get(key);
		if (b != null)
			return b;
		File png = thumbFile(file, size);
		if (png.exists())
			b = BitmapFactory.decodeFile(png.getPath());
		if (b == null) {
			try {
				String path = file.getFullPath();
				if (file.getType() == FFileType.IMAGE)
					b = ThumbnailGenerator.getImageThumbnail(path, size);
				else if (file.getType() == FFileType.VIDEO)
					b = ThumbnailGenerator.getVideoThumbnail(path, size);
				else
					b = ThumbnailGenerator.getAudioThumbnail(path, size);
			} catch (RuntimeException e) {
				b = null;
			}
			if (b != null)
				save(b, png);
		}
		if (b != null)
			cache.put(key, b);
		return b;
	}

	private static void save(Bitmap b, File png) {
		try {
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			try {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			png.delete();
		}
	}

	/**
	 * Shows file in view: its thumbnail if cached, else its type's icon until the thumbnail is
	 * made in the background. Call on the UI thread.
	 */
	@SuppressLint("NewApi")
	public void loadThumb(final FFile file, final ImageView view, final int size) {
		pending.put(view, file);
		Bitmap b = cache.get(file.getId() + "_" + size);
		if (b != null) {
			view.setImageBitmap(b);
			return;
		}
		view.setImageDrawable(getDefaultThumb(file.getType()));
		if (!hasThumb(file))
			return;
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getThumb(file, size);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null && file.equals(pending.get(view)))
					view.setImageBitmap(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
