// Stand-in for Google's interstitial ad (an ad service that is not rebuilt here): the app only declares one.
package com.google.android.gms.ads;

/**
 * Unlike Google's class, this has no Context constructor and no methods.
 */
public class InterstitialAd {
}
