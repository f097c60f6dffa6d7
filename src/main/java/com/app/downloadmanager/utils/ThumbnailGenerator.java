/*
 * Builds square Bitmap thumbnails for video, image and MP3 files. Video frames and decoded images
 * both go through getImageThumbnail(Bitmap, int), which scales the shorter side to desiredSize and
 * crops the centre. A failed video path returns a bundled default video icon, while the image path
 * returns null when decoding gives no bitmap. Audio thumbnails come from the album image in an
 * ID3v2 tag and are sized from screen density, not from desiredSize; they are null when there is
 * no such image or any error occurs.
 */
package com.app.downloadmanager.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.elrilor.graphics.ImageLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ThumbnailGenerator {
	public static int CENTER_CROPPED		= 0;
	public static int CENTER_SCALED		= 1;

	@SuppressLint("NewApi")
	public static Bitmap getVideoThumbnail(String file, int desiredSize) {
		FileInputStream fin = null;
		FileDescriptor fd = null;
		Bitmap imageThumbnail;
		try {
			File input = new File(file);
			// If opening fails, fd stays null, setDataSource throws, and the default video icon is
			// used. The stream is closed once the frame is taken.
			fin = new FileInputStream(input);
			fd = fin.getFD();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		// MediaMetadataRetriever needs API 10 or later; older devices get the default icon
		// straight away.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			MediaMetadataRetriever media = null;
			try {
				media = new MediaMetadataRetriever();
				media.setDataSource(fd);
				// Takes the frame closest to 30000 microseconds (0.03 s) into the video, then
				// scales and crops it the same way as an image.
				imageThumbnail = getImageThumbnail(media.getFrameAtTime(30000, MediaMetadataRetriever.OPTION_CLOSEST),
						desiredSize);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here gives the default icon rather than null, including a null
				// descriptor from a failed open.
				imageThumbnail = BitmapFactory.decodeResource(DMApplication.getApplication().getApplicationContext().getResources(),
						R.drawable.collection_default_icon_video);
			} finally {
				try {
					if (media != null)
						media.release();
				} catch (IOException e) {
				}
			}
		}
		else
		{
			imageThumbnail = BitmapFactory.decodeResource(DMApplication.getApplication().getApplicationContext().getResources(),
					R.drawable.collection_default_icon_video);
		}
		try {
			if (fin != null)
				fin.close();
		} catch (IOException e) {
		}

		return imageThumbnail;
	}

	/**
	 * @param filename
	 * @param desiredSize
	 *            The image will be scaled in order to have a square imagem with sides as <code>desiredSize</code> length.
	 */
	public static Bitmap getImageThumbnail(String filename, int desiredSize) {
		return getImageThumbnail(ImageLoader.decodeSampledBitmapFromStorage(filename, desiredSize, desiredSize), desiredSize);
	}

	public static Bitmap getImageThumbnail(Bitmap bitmap, int desiredSize) {

		if (bitmap == null) return null;

		Bitmap scaledBitmap;
		Bitmap actualScaledBitmap;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: a 200x100 frame with desiredSize 80 has proportion 2.0, so height becomes 80
		// and width 160. The crop then starts at x = 80 - 40 = 40 and y = 40 - 40 = 0 and keeps an
		// 80x80 square.
		double proportion = (double) width / height;
		// Setting the shorter side to desiredSize makes the other side the larger one, so the crop
		// is taken only from the longer dimension.
		if (width <= height) {
			width = desiredSize;
			height = (int) (width / proportion);
		} else {
			height = desiredSize;
			width = (int) (height * proportion);
		}
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

		actualScaledBitmap = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() / 2) - desiredSize / 2, (scaledBitmap.getHeight() / 2) - desiredSize / 2,
				desiredSize, desiredSize);

		return actualScaledBitmap;
	}

	public static Bitmap getAudioThumbnail(String file, int desiredSize)
	{
		Bitmap bitmap = null;
		
		try
		{
			Mp3File mp3file = new Mp3File(file);

			if (mp3file.hasId3v2Tag()) 
			{
				ID3v2 id3v2Tag = mp3file.getId3v2Tag();
				byte[] imageData = id3v2Tag.getAlbumImage();
				if (imageData != null)
				{
					Bitmap albumBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					
					// Example: a density of 320 gives scaleFactor 2.0 and a 120x120 thumbnail.
					float density = DMApplication.getScreenDensity();
					float scaleFactor = density / 160f;
					int thumbWidth = (int) (60 * scaleFactor);
					
					// Filtering is off here (last argument false), unlike the scaling on the image
					// path.
					bitmap = Bitmap.createScaledBitmap(albumBitmap, thumbWidth, thumbWidth, false); 
				}
			}
		}
		catch(Exception e)
		{
			// No thumbnail when the file or its tag can't be read
		}

		return bitmap;
	}

}
