// Stand-in for the Rentavik ad SDK's ad-response bean: built from its values (the SDK would parse
// them from the ad server's answer). Color maps names ("bg") to hex colours.
package com.rentavik.lib.network.beans;

import java.util.HashMap;

public class ResponseBean {

	private final Color mColor;

	public ResponseBean(Color color) {
		mColor = color;
	}

	public Color getColor() {
		return mColor;
	}

	public static class Color extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}

	public static class ResponseData {
		private final Integer mAdType;
		private final Integer mDataType;
		private final Integer mDestType;
		private final Integer mSkipButtonActivationTime;

		/** Any value may be null; skipButtonActivationTime is in seconds. */
		public ResponseData(Integer adType, Integer dataType, Integer destType, Integer skipButtonActivationTime) {
			mAdType = adType;
			mDataType = dataType;
			mDestType = destType;
			mSkipButtonActivationTime = skipButtonActivationTime;
		}

		public Integer getAdType() {
			return mAdType;
		}

		public Integer getDataType() {
			return mDataType;
		}

		public Integer getDestType() {
			return mDestType;
		}

		public Integer getSkipButtonActivationTime() {
			return mSkipButtonActivationTime;
		}
	}
}
