/*
 * Runs on IntentService's worker thread, one intent at a time, and each intent causes a full pass
 * over the stored books that downloads those at status 2 over HttpURLConnection. The service never
 * writes a status. After every requested book, whether it succeeded or failed, it sends
 * DashboardFragment.MESSAGE_PROGRESS locally. Only a pass with no failure clears the
 * IS_DOWNLOAD_REQUESTED preference that Helper.startDownload checks.
 */
package com.pelvanor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelvanor.dao.Book;
import com.pelvanor.fragments.DashboardFragment;
import com.pelvanor.manager.DatabaseManager;
import com.pelvanor.preferences.Preferences;
import com.pelvanor.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads every requested book (status 2) into its file and tells the dashboard after each one.
 * A failed book stays requested, so the next start retries it.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean pending = false;
        // The table is read afresh for each intent, so a pass sees the statuses as they are when
        // it starts.
        for (Book book : new DatabaseManager(this).getBooks()) {
            if (book.getDownloadStatus() != 2) {
                continue;
            }
            try {
                download(book.getUrl(), Helper.getFile(book.getName()));
            } catch (IOException e) {
                Log.e("DownloadService", book.getUrl(), e);
                pending = true;
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DashboardFragment.MESSAGE_PROGRESS));
        }
        // A single failure keeps the flag true, so the next Helper.startDownload starts the
        // service again and that pass retries every book still at status 2.
        if (!pending) {
            Preferences.putSharedPreferencesBoolean(this, AppElements.IS_DOWNLOAD_REQUESTED, false);
        }
    }

    private void download(String url, File file) throws IOException {
        // Bytes go to a .part file and are renamed only when complete, so a file under the final
        // name, which Helper.isFileExists checks, is never half written.
        File partial = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any answer but 200, such as 404, fails here before any file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
        // renameTo reports failure by returning false rather than throwing, so the check turns
        // that into an IOException.
        if (!partial.renameTo(file)) {
            throw new IOException("Cannot move " + partial);
        }
    }
}
