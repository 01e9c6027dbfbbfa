/*
 * Two row callbacks of the book list, each given the tapped view and its adapter position.
 */
package com.pelvanor.listeners;

import android.view.View;

public interface OnItemClickListener {

    void OnItemClick(View view, int position);

    void OnItemDownload(View view, int position);
}
