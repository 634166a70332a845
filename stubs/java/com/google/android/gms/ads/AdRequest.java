// Stand-in for play-services-ads' AdRequest (the ad SDK is not served to this build).
package com.google.android.gms.ads;

public class AdRequest {
}
