/*
 * The static flags are plain, unsynchronized fields that start true each time the class loads.
 */
package com.pelvanor.services;

/**
 * Preference keys and the interstitial's state for this run of the app.
 */
public class AppElements {
    public static final String APP_PURCHASED = "app_purchased";
    public static final String IS_DOWNLOAD_REQUESTED = "is_download_requested";
    public static boolean isFirstTime = true;
    public static boolean shouldShowAtResume = true;
}
