/*
 * Puts a DashboardFragment in the window's content view and holds no state of its own.
 */
package com.pelvanor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelvanor.fragments.DashboardFragment;

/**
 * The launcher: shows the dashboard.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second dashboard.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DashboardFragment()).commit();
        }
    }
}
