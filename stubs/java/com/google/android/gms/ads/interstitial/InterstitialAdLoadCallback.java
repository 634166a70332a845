// Stand-in for play-services-ads' InterstitialAdLoadCallback (the ad SDK is not served to this build).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
