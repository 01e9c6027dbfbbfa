package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener: the ad service is not rebuilt here.
 */
public class AdListener {

    public void onAdClosed() {
    }
}
