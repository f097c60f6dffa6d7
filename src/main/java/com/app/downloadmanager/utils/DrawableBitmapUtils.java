/*
 * Converts images between Drawable, Bitmap and PNG byte forms; drawable-to-bitmap rendering draws
 * into a canvas of a given or default size.
 */
package com.app.downloadmanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DrawableBitmapUtils {
	public static Drawable convertBitmapToDrawable(Context con, Bitmap bmp) {
		Drawable d = new BitmapDrawable(con.getResources(), bmp);
		return d;
	}

	public static Bitmap convertDrawableToBitmap(Drawable drawable, int w, int h) {
		Bitmap bmp = null;

		// The method returns null instead of a bitmap when the drawable is missing or either size
		// is zero.
		if (drawable != null && w != 0 && h != 0) {

			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);
			// This stretches the drawable to fill the whole w by h bitmap, and it also changes the
			// drawable's own bounds.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); // size
			drawable.draw(canvas); // draw
		}

		return bmp;
	}

	public static Bitmap convertDrawableToBitmap(Drawable drawable) {
		return convertDrawableToBitmap(drawable, 100, 100); // Bitmap preview
															// image width
															// height
	}

	public static Bitmap getBitmapFromByteArray(byte[] imageBytes) {
		ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
		return BitmapFactory.decodeStream(imageStream);
	}

	public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
