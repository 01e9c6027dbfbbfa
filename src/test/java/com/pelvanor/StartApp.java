/*
 * A way to run the app headless rather than a check: it launches MainActivity, waits for loading
 * to end and prints either the error text or one line per visible row. Book rows print the name,
 * the volume when shown, the size, and the status icon's resource name, or "downloaded" when the
 * icon is hidden. Rows without a name view are ad rows.
 */
package com.pelvanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what the dashboard shows. Run it with
 * mvn -B -q test -Dtest=StartApp (the book server at http://localhost:8080/, or -Dpelvanor.api=URL).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progressBar = activity.findViewById(R.id.progressBar);
        // Up to 200 waits of 50 ms, about 10 s, for a real server's reply.
        for (int i = 0; i < 200 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (activity.findViewById(R.id.relativeError).getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) activity.findViewById(R.id.txtViewError)).getText());
            return;
        }
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Counts child views, not adapter items, so only rows laid out on screen are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.txtViewName);
            if (name == null) {
                System.out.println("[ad]");
                continue;
            }
            ImageView icon = row.findViewById(R.id.imgViewDownload);
            String status = icon.getVisibility() != View.VISIBLE ? "downloaded"
                    : activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
            TextView volume = row.findViewById(R.id.txtViewVol);
            System.out.println(name.getText() + " | " + (volume.getVisibility() == View.VISIBLE ? volume.getText() + " | " : "")
                    + ((TextView) row.findViewById(R.id.txtViewSize)).getText() + " | " + status);
        }
    }
}
