/*
 * Stand-in of the ad SDK's AdListener, not the SDK itself: the SDK calls it when an ad is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
