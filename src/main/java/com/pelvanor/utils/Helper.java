/*
 * Static helpers shared across the app: size formatting, network and toast calls, and the naming
 * and location rule that links a stored Book's name to its PDF on external storage. startDownload
 * is the one place that starts DownloadService, gated by the IS_DOWNLOAD_REQUESTED preference.
 */
package com.pelvanor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.pelvanor.preferences.Preferences;
import com.pelvanor.services.AppElements;
import com.pelvanor.services.DownloadService;

import java.io.File;
import java.text.DecimalFormat;

public class Helper {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * A readable size, such as "1.5 MB".
     */
    public static String formatFileSize(double bytes) {
        // Divides by 1024 until the value is under 1024 or the unit reaches GB, then keeps at most
        // one decimal. 1572864 becomes 1536 and then 1.5, giving "1.5 MB"; 2048 gives "2 KB" and
        // 590 stays "590 B". Past GB the number just grows, as in "2048 GB".
        int unit = 0;
        while (bytes >= 1024 && unit < UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        // A DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator may be a comma.
        return new DecimalFormat("0.#").format(bytes) + " " + UNITS[unit];
    }

    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network this is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The name a volume's file is stored under.
     */
    public static String getFormattedName(String title, String volume, String extension) {
        // Plain concatenation with spaces kept: ("Kasm Us Waqt Ki", "1", ".pdf") gives "Kasm Us
        // Waqt Ki_1.pdf".
        return title + "_" + volume + extension;
    }

    /**
     * The file of that name in the app's folder on external storage.
     */
    public static File getFile(String name) {
        // Only builds the path; DownloadService.download creates the folder before writing.
        return new File(new File(Environment.getExternalStorageDirectory(), "Pelvanor"), name);
    }

    public static boolean isFileExists(String name) {
        return getFile(name).exists();
    }

    public static void openPdfFile(Context context, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getFile(name)), "application/pdf");
        context.startActivity(intent);
    }

    public static boolean isRunTimePermission() {
        // API level 23 is the first with runtime permission requests.
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Starts the download service when a download has been requested.
     */
    public static void startDownload(Context context) {
        if (Preferences.getSharedPreferencesBoolean(context, AppElements.IS_DOWNLOAD_REQUESTED, false)) {
            context.startService(new Intent(context, DownloadService.class));
        }
    }
}
