package com.elrilor.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {

	/**
	 * Decodes the image file at path, subsampled by the largest power of two that keeps it at
	 * least reqWidth x reqHeight. Null if the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromStorage(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file that can't be decoded leaves outWidth/outHeight unset, so nothing is decoded
		// twice.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int inSampleSize = 1;
		// Example: 4000x3000 with 1000x700 requested gives 4 (1000x750); 8 would give 500x375,
		// below the request.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
