package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the ad SDK's full-screen ad: the ad service is not rebuilt here. A load completes at
 * once with no network; show() opens a plain dialog reading "Ad", and closing it tells the listener.
 */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the ad loaded at once and ignores the request, unlike the SDK, which loads
     * asynchronously; so isLoading here is always false.
     */
    public void loadAd(AdRequest request) {
        this.loaded = true;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void show() {
        this.loaded = false;
        new AlertDialog.Builder(this.context).setMessage("Ad").setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InterstitialAd.this.listener.onAdClosed();
            }
        }).show();
    }
}
