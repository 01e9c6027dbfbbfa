/*
 * Feeds a RecyclerView with book cards and, for users who have not bought the app and are online,
 * one trailing ad card. getItemCount decides whether that footer exists, getItemViewType marks
 * position books.size() as the footer, and onCreateViewHolder and onBindViewHolder branch on it.
 * Taps on a card or on its download icon go, with the row position, to the OnItemClickListener
 * passed to the constructor.
 */
package com.pelvanor.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelvanor.R;
import com.pelvanor.dao.Book;
import com.pelvanor.listeners.OnItemClickListener;
import com.pelvanor.preferences.Preferences;
import com.pelvanor.services.AppElements;
import com.pelvanor.utils.Helper;

import java.util.List;

/**
 * Lists books, plus one footer row holding a native ad. The footer sits at position
 * books.size(), one past the last book.
 */
public class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Book rows get 0 from super.getItemViewType, so the two never collide.
     */
    private static final int FOOTER_VIEW = 1;
    private Context mContext;
    /**
     * Kept by reference, not copied, so a caller that appends to this same list and then calls
     * notifyDataSetChanged sees the new rows; setData swaps in a different list.
     */
    private List<Book> books;
    private OnItemClickListener onClickListener;

    /**
     * One holder class serves both the book card and the footer; binding never reads its fields
     * for the footer row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView imageViewDownload;
        public ImageView imageViewThumbnail;
        public TextView txtName;
        public TextView txtSize;
        public TextView txtVolume;

        public ViewHolder(View v) {
            super(v);
            this.cardView = (CardView) v.findViewById(R.id.cardView);
            this.imageViewThumbnail = (ImageView) v.findViewById(R.id.imgViewThumbnail);
            this.imageViewDownload = (ImageView) v.findViewById(R.id.imgViewDownload);
            this.txtName = (TextView) v.findViewById(R.id.txtViewName);
            this.txtVolume = (TextView) v.findViewById(R.id.txtViewVol);
            this.txtSize = (TextView) v.findViewById(R.id.txtViewSize);
        }
    }

    public BooksAdapter(Context context, List<Book> myDataset, OnItemClickListener listener) {
        try {
            this.mContext = context;
            this.books = myDataset;
            this.onClickListener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // For the footer, the ad view is made visible (0 is View.VISIBLE) and a new ad request is
        // sent each time a footer holder is created.
        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_card, viewGroup, false);
            NativeExpressAdView mAdView = (NativeExpressAdView) v.findViewById(R.id.adView);
            mAdView.setVisibility(0);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            return new ViewHolder(v);
        }
        View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.anime_card, viewGroup, false);
        return new ViewHolder(v2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolderTemp, final int position) {
        // The footer at books.size() needs no binding: with 3 books, positions 0 to 2 are bound
        // here, and position 3, when counted, keeps the ad view it was created with.
        if (position != this.books.size()) {
            ViewHolder viewHolder = (ViewHolder) viewHolderTemp;
            final Book book = this.books.get(position);
            viewHolder.txtName.setText(book.getTitle());
            // A volume of "0" hides the volume line (8 is View.GONE); any other value is shown
            // after the localized volume label.
            if (!book.getVolume().equals("0")) {
                viewHolder.txtVolume.setText(this.mContext.getString(R.string.volume) + book.getVolume());
                viewHolder.txtVolume.setVisibility(0);
            } else {
                viewHolder.txtVolume.setVisibility(8);
            }
            // getSize must hold a numeric string, because Double.parseDouble throws
            // NumberFormatException otherwise.
            viewHolder.txtSize.setText(this.mContext.getString(R.string.size) + Helper.formatFileSize(Double.parseDouble(book.getSize())));
            // Status 0 shows the cloud icon and 2 the downloading icon; 1 hides the icon, so no
            // download can start from it. Any other value leaves the icon as the recycled holder
            // had it.
            switch (book.getDownloadStatus()) {
                case 0:
                    viewHolder.imageViewDownload.setImageResource(R.drawable.cloud);
                    viewHolder.imageViewDownload.setVisibility(0);
                    break;
                case 1:
                    viewHolder.imageViewDownload.setVisibility(8);
                    break;
                case 2:
                    viewHolder.imageViewDownload.setImageResource(R.drawable.downloading);
                    viewHolder.imageViewDownload.setVisibility(0);
                    break;
            }
            // Both listeners capture the position bound here, and the fragment uses it as an index
            // into its own book list.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BooksAdapter.this.onClickListener.OnItemClick(view, position);
                }
            });
            viewHolder.imageViewDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BooksAdapter.this.onClickListener.OnItemDownload(view, position);
                }
            });
        }
    }

    // An extra footer row holds the ad when the app is not purchased and the network is up.
    @Override
    public int getItemCount() {
        // The purchase flag and the network state are read on every call. With 3 books, not
        // purchased and online, this returns 4; purchased or offline, it returns 3.
        if (!Preferences.getSharedPreferencesBoolean(this.mContext, AppElements.APP_PURCHASED, false)) {
            if (Helper.isNetworkAvailable(this.mContext).booleanValue()) {
                return this.books.size() + 1;
            }
            return this.books.size();
        }
        return this.books.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position can reach books.size() only when getItemCount added the footer; otherwise every
        // position is a book row.
        if (position == this.books.size()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setData(List<Book> books) {
        this.books = books;
        notifyDataSetChanged();
    }
}
