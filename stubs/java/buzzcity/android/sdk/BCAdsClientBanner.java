// Stand-in for the BuzzCity ad SDK's banner client: the ad network can't be had, so
// getGraphicalAd puts a placeholder image (a solid colour of the banner size, e.g. "216x36") into
// the ImageView it is given. With the system property buzzcity.nofill set to true it leaves the
// ImageView empty, as the SDK does when it fetches no banner.
package buzzcity.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class BCAdsClientBanner {

	private final String mSize;

	public BCAdsClientBanner(int partnerId, String format, String size, Context context) {
		mSize = size;
	}

	public void getGraphicalAd(ImageView imageView) {
		if (Boolean.getBoolean("buzzcity.nofill"))
			return;
		String[] size = mSize.split("x");
		Bitmap placeholder = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
				Bitmap.Config.ARGB_8888);
		placeholder.eraseColor(0xFFE8710A);
		imageView.setImageBitmap(placeholder);
	}
}
