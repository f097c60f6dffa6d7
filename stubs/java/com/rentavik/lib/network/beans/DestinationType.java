// Stand-in for the Rentavik ad SDK's DestinationType: the offer destinations of an ad response,
// by the value the response carries.
package com.rentavik.lib.network.beans;

public enum DestinationType {
	OfferCustom(1), OfferDownload(2), OfferFlipbook(3), OfferPromotion(4), OfferShare(5), OfferWatch(6);

	private final Integer mValue;

	DestinationType(int value) {
		mValue = value;
	}

	public Integer getValue() {
		return mValue;
	}
}
