/*
 * Base of the Robolectric tests. Each test gets a MockWebServer that is started before it and shut
 * down after, with ApiClient pointed at the server through the system property. Helpers seed the
 * books table, launch MainActivity and run the main looper until loading ends, then read rows and
 * icons back. The server holds each request until a reply is enqueued, so enqueue before launching
 * when a reply is expected.
 */
package com.pelvanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvanor.dao.Book;
import com.pelvanor.manager.DatabaseManager;
import com.pelvanor.services.ApiClient;
import com.pelvanor.utils.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Launches MainActivity against a local book server and reads what the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String TITLE = "Kasm Us Waqt Ki";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MockWebServer server = new MockWebServer();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server.start();
        // Set before any launch, since ApiClient reads the property each time it builds a client.
        System.setProperty(ApiClient.BASE_URL, server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        if (controller != null) {
            // Only tests that launched have a controller; a test that tears its activity down
            // itself sets it back to null.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected void store(String volume, String size, int status) {
        try (DatabaseManager db = new DatabaseManager(app)) {
            // The id starts null and insertBook fills it; each volume's URL points at the mock
            // server under /volume, and rows read back in the order they were stored.
            db.insertBook(new Book(null, TITLE, Helper.getFormattedName(TITLE, volume, ".pdf"), volume, server.url("/" + volume).toString(), size, status));
        }
    }

    protected List<Book> stored() {
        try (DatabaseManager db = new DatabaseManager(app)) {
            return db.getBooks();
        }
    }

    protected void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs the main looper until the progress bar is gone: the books came, or an error did. */
    protected void settle() throws InterruptedException {
        View progressBar = activity.findViewById(R.id.progressBar);
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 200 rounds of 25 ms, about 5 s, which gives the network thread time to answer
        // between idles; the loop stops early once the progress bar hides.
        for (int i = 0; i < 200 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The file a stored volume downloads to. */
    protected File file(String volume) {
        return Helper.getFile(Helper.getFormattedName(TITLE, volume, ".pdf"));
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    protected View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the RecyclerView lay out; before layout the holder would be null.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The status icon's drawable, or 0 when it is hidden (downloaded). */
    protected int icon(View row) {
        ImageView icon = row.findViewById(R.id.imgViewDownload);
        // getCreatedFromResId is Robolectric's record of the resource the drawable was loaded
        // from, so results compare directly with R.drawable ids.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }
}
