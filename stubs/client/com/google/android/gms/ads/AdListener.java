/* Stand-in for Google Play services ads (com.google.android.gms.ads): callbacks of an ad. */
package com.google.android.gms.ads;

/**
 * Lacks the library's other callbacks, such as onAdClosed.
 */
public abstract class AdListener {

    public void onAdLoaded() {}
}
