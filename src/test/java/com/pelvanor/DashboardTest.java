package com.pelvanor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelvanor.dao.Book;
import com.pelvanor.utils.Helper;

import org.junit.Test;

import java.util.List;

public class DashboardTest extends AppTest {

    @Test
    public void listsStoredBooks() throws Exception {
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
}
