// Stand-in for the Rentavik ad SDK's Utils: the checks WebViewFactory2 makes on an ad response.
// An ad type of AD_TYPE_ORMMA or AD_TYPE_MRAID and a data type of DATA_TYPE_REWARDS pick those
// views; colours are "#RRGGBB" or "#AARRGGBB" (the "#" may be left out).
package com.rentavik.lib.util;

import android.graphics.Color;

public class Utils {

	public static final int AD_TYPE_MRAID = 2;
	public static final int AD_TYPE_ORMMA = 3;
	public static final int DATA_TYPE_REWARDS = 4;

	public static void checkNotNull(Object object, String message) {
		if (object == null) {
			throw new NullPointerException(message);
		}
	}

	public static boolean isOrmma(Integer adType) {
		return adType != null && adType == AD_TYPE_ORMMA;
	}

	public static boolean isMraid(Integer adType) {
		return adType != null && adType == AD_TYPE_MRAID;
	}

	public static boolean isRewards(Integer dataType) {
		return dataType != null && dataType == DATA_TYPE_REWARDS;
	}

	/** The colour of a hex string, or null when there is none or it is not a colour. */
	public static Integer getColorFromHex(String hex) {
		if (hex == null) {
			return null;
		}
		try {
			return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
