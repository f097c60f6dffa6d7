/*
 * Shows one image of a serialized album at a time and steps through it with previous and next
 * buttons. The index current is the only state. It comes from saved state when the screen is
 * recreated, else from the intent, and every change goes through showImage, which redraws the name
 * and bitmap and enables each button only where a neighbour exists.
 */
package com.app.downloadmanager.viewers;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.elrilor.graphics.ImageLoader;

import java.util.ArrayList;

/**
 * Shows one image of its folder ("album" extra) at a time, starting at "current", with its name and
 * buttons to the previous and next image.
 */
public class ImageViewerActivity extends ViewerActivity implements View.OnClickListener {

	private ArrayList<Image> album;
	private int current;
	private ImageView image;
	private TextView imageName;
	private View previous;
	private View next;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);

		album = (ArrayList<Image>) getIntent().getSerializableExtra("album");
		// Saved state wins over the intent, so a rotation keeps the image the user stepped to.
		current = savedInstanceState != null ? savedInstanceState.getInt("current")
				: getIntent().getIntExtra("current", 0);

		image = (ImageView) findViewById(R.id.image);
		imageName = (TextView) findViewById(R.id.imageName);
		previous = findViewById(R.id.previous);
		next = findViewById(R.id.next);
		previous.setOnClickListener(this);
		next.setOnClickListener(this);
		showImage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current", current);
	}

	@Override
	public void onClick(View v) {
		// The bounds checks match the enabled states, so a click at either end leaves current
		// unchanged.
		if (v == next && current < album.size() - 1) {
			current++;
			showImage();
		} else if (v == previous && current > 0) {
			current--;
			showImage();
		}
	}

	private void showImage() {
		previous.setEnabled(current > 0);
		next.setEnabled(current < album.size() - 1);
		Image img = album.get(current);
		imageName.setText(img.getName());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Decoded against the screen's pixel size rather than the file's own size.
		image.setImageBitmap(ImageLoader.decodeSampledBitmapFromStorage(img.getFullPath(),
				metrics.widthPixels, metrics.heightPixels));
	}

	/**
	 * Converts a size in dp to pixels of the context's screen, e.g. 10 dp at density 1.5 gives 15.
	 */
	public static int convertDip2Pixels(Context context, int dip) {
		// Adding 0.5 before truncation rounds to nearest, e.g. 7 dp at density 1.5 gives 10.5 +
		// 0.5 = 11.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
