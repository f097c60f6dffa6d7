// Stand-in for the Smaato SOMA SDK's AdSettings: holds what a banner would be requested with.
package com.smaato.soma;

public class AdSettings {

	private AdType mAdType;
	private long mAdspaceId;
	private long mPublisherId;

	public void setAdType(AdType adType) {
		mAdType = adType;
	}

	public void setAdspaceId(long adspaceId) {
		mAdspaceId = adspaceId;
	}

	public void setPublisherId(long publisherId) {
		mPublisherId = publisherId;
	}

	@Override
	public String toString() {
		return mAdType + " adspace " + mAdspaceId + " publisher " + mPublisherId;
	}
}
