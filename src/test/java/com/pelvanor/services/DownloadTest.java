/*
 * Checks the download flow end to end: the confirmation dialog, the storage permission request,
 * the IS_DOWNLOAD_REQUESTED flag and the start of DownloadService. It then runs the service's
 * passes against the mock server and checks how the dashboard's icons and stored statuses follow
 * its broadcasts. The class sits in the services package so it can call the protected
 * onHandleIntent directly. Robolectric only records started services and does not run them, so the
 * tap tests check only that one was started.
 */
package com.pelvanor.services;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelvanor.AppTest;
import com.pelvanor.R;
import com.pelvanor.fragments.DashboardFragment;
import com.pelvanor.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

public class DownloadTest extends AppTest {

    /**
     * Taps the view, checks the confirmation text, presses the given button and runs the main
     * looper so the button's work completes; returns the dialog for further checks.
     */
    private AlertDialog answer(View tapped, int button) {
        tapped.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Download this file?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private boolean requested() {
        return Preferences.getSharedPreferencesBoolean(app, AppElements.IS_DOWNLOAD_REQUESTED, false);
    }

    @Test
    public void tapAsksThenRequestsTheDownload() throws Exception {
        store("1", "6", 0);
        store("2", "6", 0);
        launch();
        // Granted after launch but before the tap, so confirming goes straight to the download.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The negative button closes the dialog and leaves the status at 0.
        assertFalse(answer(row(0), DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertEquals(Integer.valueOf(0), stored().get(0).getDownloadStatus());
        answer(row(0).findViewById(R.id.imgViewDownload), DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.downloading, icon(row(0)));
        assertEquals("Download in Progress", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(2), stored().get(0).getDownloadStatus());
        assertTrue(requested());
        // getNextStartedService takes the entry off Robolectric's queue, so the later null means
        // there was no second start.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Offline, a confirmed download is expected to show the connectivity toast and change
        // nothing.
        offline();
        answer(row(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(0), stored().get(1).getDownloadStatus());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storagePermissionIsAskedFor() throws Exception {
        store("1", "6", 0);
        launch();
        // Without a grant, confirming asks for WRITE_EXTERNAL_STORAGE, and the status stays 0
        // until the result arrives.
        answer(row(0), DialogInterface.BUTTON_POSITIVE);
        String[] permissions = {WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Integer.valueOf(0), stored().get(0).getDownloadStatus());

        DashboardFragment fragment = (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // -1 is PackageManager.PERMISSION_DENIED; the snackbar's action is expected to open this
        // app's details page in settings.
        fragment.onRequestPermissionsResult(1, permissions, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission Denied, Please allow to proceed !", text(activity.getWindow().getDecorView(), R.id.snackbar_text));
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.pelvanor", settings.getDataString());

        // 0 is PERMISSION_GRANTED, after which the pending download goes ahead, marking the book 2
        // and starting the service.
        fragment.onRequestPermissionsResult(1, permissions, new int[]{0});
        assertEquals(Integer.valueOf(2), stored().get(0).getDownloadStatus());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceDownloadsRequestedBooks() throws Exception {
        // Books 1 and 2 are requested and book 3 is not; the flag is set as a real request would
        // leave it.
        store("1", "6", 2);
        store("2", "6", 2);
        store("3", "6", 0);
        Preferences.putSharedPreferencesBoolean(app, AppElements.IS_DOWNLOAD_REQUESTED, true);
        launch();
        // Replies are taken in request order: book 1 gets six bytes and book 2 a 404.
        server.enqueue(new MockResponse().setBody("%PDF-1"));
        server.enqueue(new MockResponse().setResponseCode(404));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Runs one pass synchronously on the test thread; the service never reads the intent, so
        // null is enough.
        service.onHandleIntent(null);
        // Idling delivers the two broadcasts, after which the dashboard is expected to mark book 1
        // downloaded (status 1) and keep book 2 at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, file("1").length());
        assertFalse(file("2").exists());
        assertEquals(0, icon(row(0)));
        assertEquals(R.drawable.downloading, icon(row(1)));
        assertEquals(Integer.valueOf(1), stored().get(0).getDownloadStatus());
        assertEquals(Integer.valueOf(2), stored().get(1).getDownloadStatus());
        assertTrue(requested());

        server.enqueue(new MockResponse().setBody("%PDF-2"));
        // Second pass: book 1 is now at status 1 and is skipped, so only book 2 is fetched, for
        // three requests in all, and with no failure the flag is cleared.
        service.onHandleIntent(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.getRequestCount());
        assertTrue(file("2").exists());
        assertEquals(0, icon(row(1)));
        assertFalse(requested());
    }

    @Test
    public void tapOpensDownloadedBook() throws Exception {
        store("1", "6", 1);
        file("1").getParentFile().mkdirs();
        file("1").createNewFile();
        launch();
        row(0).performClick();
        // An ACTION_VIEW of a file URI typed application/pdf, as Helper.openPdfFile builds it.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file("1")), view.getData());
        assertEquals("application/pdf", view.getType());

        file("1").delete();
        // With the file gone, a progress broadcast is expected to reset the book to status 0 and
        // show the cloud icon.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DashboardFragment.MESSAGE_PROGRESS));
        assertEquals(R.drawable.cloud, icon(row(0)));
        assertEquals(Integer.valueOf(0), stored().get(0).getDownloadStatus());

        controller.pause().stop().destroy();
        // Set to null so stopServer does not tear the activity down a second time.
        controller = null;
        // sendBroadcast returns false when no receiver matches, which shows the dashboard's
        // receiver was unregistered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DashboardFragment.MESSAGE_PROGRESS)));
    }

    @Test
    public void tapOnBookInProgressTellsSo() throws Exception {
        store("1", "6", 2);
        launch();
        // A tap on a book at status 2 only reports that its download is under way.
        row(0).performClick();
        assertEquals("Download in process", ShadowToast.getTextOfLatestToast());
        offline();
        // Offline, a tap on the icon gives the connectivity toast instead.
        row(0).findViewById(R.id.imgViewDownload).performClick();
        assertEquals(app.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
    }
}
