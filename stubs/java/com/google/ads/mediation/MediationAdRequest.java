// Stand-in for the legacy AdMob SDK's MediationAdRequest: only passed along to custom events.
package com.google.ads.mediation;

public class MediationAdRequest {
}
