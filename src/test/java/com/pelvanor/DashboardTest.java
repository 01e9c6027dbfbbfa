/*
 * Checks how the dashboard fills its list. Stored rows show without asking the server. An empty
 * table triggers one getBook request, and the volumes it returns are stored. A failed request
 * shows an error with a working retry, and being offline with no books shows a no-connectivity
 * message. BOOKS is the reply for volumes 0 and 1, of 590 and 3145728 bytes.
 */
package com.pelvanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelvanor.dao.Book;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

public class DashboardTest extends AppTest {
    private static final String BOOKS = "{\"book\":[{\"url\":\"http://books/0.pdf\",\"volume\":0,\"size\":\"590\"},"
            + "{\"url\":\"http://books/1.pdf\",\"volume\":1,\"size\":\"3145728\"}]}";

    @Test
    public void listsStoredBooks() throws Exception {
        // Volume 0 is expected to hide the volume line; status 0 shows the cloud icon and status 2
        // the downloading icon.
        store("0", "1572864", 0);
        store("2", "2048", 2);
        launch();
        View first = row(0);
        assertEquals(TITLE, text(first, R.id.txtViewName));
        assertEquals(View.GONE, first.findViewById(R.id.txtViewVol).getVisibility());
        assertEquals("Size: 1.5 MB", text(first, R.id.txtViewSize));
        assertEquals(R.drawable.cloud, icon(first));
        View second = row(1);
        assertEquals(TITLE, text(second, R.id.txtViewName));
        assertEquals("Volume: 2", text(second, R.id.txtViewVol));
        assertEquals("Size: 2 KB", text(second, R.id.txtViewSize));
        assertEquals(R.drawable.downloading, icon(second));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fetchesAndStoresVolumesWhenEmpty() throws Exception {
        // A file for volume 1 exists before the fetch, so that volume is expected to be stored as
        // downloaded (status 1) with its icon hidden, while volume 0 stays at 0.
        File downloaded = file("1");
        downloaded.getParentFile().mkdirs();
        downloaded.createNewFile();
        server.enqueue(new MockResponse().setBody(BOOKS));
        launch();
        // The title is sent with its spaces encoded as %20.
        assertEquals("/api?action=getBook&title=Kasm%20Us%20Waqt%20Ki", server.takeRequest().getPath());
        assertEquals(View.GONE, row(0).findViewById(R.id.txtViewVol).getVisibility());
        assertEquals("Size: 590 B", text(row(0), R.id.txtViewSize));
        assertEquals(R.drawable.cloud, icon(row(0)));
        assertEquals("Volume: 1", text(row(1), R.id.txtViewVol));
        assertEquals("Size: 3 MB", text(row(1), R.id.txtViewSize));
        assertEquals(0, icon(row(1)));
        List<Book> books = stored();
        assertEquals(2, books.size());
        assertEquals("http://books/0.pdf", books.get(0).getUrl());
        assertEquals(Integer.valueOf(0), books.get(0).getDownloadStatus());
        assertEquals(Integer.valueOf(1), books.get(1).getDownloadStatus());
    }

    @Test
    public void serverErrorShowsRetry() throws Exception {
        // Replies are served in order: the 500 answers the launch and the list answers the retry.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(BOOKS));
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeError).getVisibility());
        assertEquals(activity.getString(R.string.error_occurred), text(activity.getWindow().getDecorView(), R.id.txtViewError));
        activity.findViewById(R.id.btnRetry).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeError).getVisibility());
        assertEquals("Volume: 1", text(row(1), R.id.txtViewVol));
        assertEquals(2, stored().size());
    }

    @Test
    public void replyAfterLeavingIsDropped() throws Exception {
        // Each activity is destroyed before its reply is enqueued, and the server holds the
        // request until then, so the reply always arrives after the activity has gone. The 500 and
        // a "[]" body, which cannot be read as a BookResponse, cover an error status and an
        // unreadable reply.
        for (MockResponse reply : new MockResponse[]{new MockResponse().setResponseCode(500), new MockResponse().setBody("[]")}) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            server.enqueue(reply);
            // Waits up to 5 s for the callback to be posted to the main looper, then runs it; the
            // test passes if running it throws nothing.
            for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(25);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two requests show that each launch asked before it was destroyed.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void offlineWithNoBooksSaysSo() throws Exception {
        offline();
        launch();
        assertEquals(activity.getString(R.string.no_internet_connectivity), text(activity.getWindow().getDecorView(), R.id.txtViewError));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(0, server.getRequestCount());
    }
}
