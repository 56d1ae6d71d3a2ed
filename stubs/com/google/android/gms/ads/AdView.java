/*
 * Stand-in of the ad SDK's AdView, not the SDK itself: a plain view that keeps the request and the
 * listener it is given and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest adRequest;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Just stores it; the SDK's AdView loads an ad.
     */
    public void loadAd(AdRequest request) {
        adRequest = request;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
