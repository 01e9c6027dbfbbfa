/*
 * Checks ad placement on the dashboard: a banner, an ad row at list position 1 and a timed
 * interstitial. None of them appear when the purchase flag is set or the network is offline. Each
 * test stores one book, so the list holds that book plus one ad row when ads show.
 */
package com.pelvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvanor.preferences.Preferences;
import com.pelvanor.services.AppElements;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AdsTest extends AppTest {

    private void launchAfterFirstResume() throws Exception {
        // The flags are static, so each test sets them back to a first run before launching.
        AppElements.shouldShowAtResume = true;
        AppElements.isFirstTime = true;
        store("1", "6", 0);
        launch();
    }

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsAdsUnlessPurchased() throws Exception {
        launchAfterFirstResume();
        ViewGroup banner = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(1, ((ViewGroup) row(1).findViewById(R.id.adView)).getChildCount());
        // There is no interstitial at 5 s but there is one by 10 s; these are the main looper's
        // simulated clock, not real time.
        waitSeconds(5);
        assertNull(ShadowDialog.getLatestDialog());
        waitSeconds(5);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        interstitial.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the interstitial is expected to clear isFirstTime.
        assertFalse(AppElements.isFirstTime);
    }

    @Test
    public void purchasedShowsNoAds() throws Exception {
        Preferences.putSharedPreferencesBoolean(app, AppElements.APP_PURCHASED, true);
        launchAfterFirstResume();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(1, list().getAdapter().getItemCount());
        // Ten seconds is past the point where the interstitial appears when ads are on.
        waitSeconds(10);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineShowsNoAds() throws Exception {
        offline();
        launchAfterFirstResume();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(1, list().getAdapter().getItemCount());
    }
}
