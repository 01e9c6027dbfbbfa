/*
 * Shows the user's books, opens downloaded PDFs, starts downloads and shows banner and
 * interstitial ads. The list is first read from the local database; if it is empty, it is fetched
 * from the API, and each book is inserted into the database. checkBooks keeps each book's download
 * status in line with the files on storage, and runs before the list is shown or refreshed. The
 * broadcast receiver reloads the list from the database when a MESSAGE_PROGRESS broadcast arrives,
 * and mHandler runs the interstitial sequence that onResume starts. The fragment and its
 * BooksAdapter share the same mBookList, so positions from the adapter index straight into it.
 */
package com.pelvanor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelvanor.R;
import com.pelvanor.adapter.BooksAdapter;
import com.pelvanor.dao.Book;
import com.pelvanor.interfaces.ApiInterface;
import com.pelvanor.listeners.OnItemClickListener;
import com.pelvanor.manager.DatabaseManager;
import com.pelvanor.pojo.BookResponse;
import com.pelvanor.preferences.Preferences;
import com.pelvanor.services.ApiClient;
import com.pelvanor.services.AppElements;
import com.pelvanor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DashboardFragment extends Fragment implements OnItemClickListener, View.OnClickListener {
    /**
     * Local broadcast action that the receiver listens for to reload the list.
     */
    public static final String MESSAGE_PROGRESS = "message_progress";
    private static final int PERMISSION_REQUEST_CODE = 1;
    private BooksAdapter adapter;
    private AlertDialog alertDialog;
    private Boolean isFirstTimeGlobal;
    private AdView mAdView;
    private List<Book> mBookList;
    private Button mButtonRetry;
    private DatabaseManager mDatabaseManager;
    private RecyclerView.LayoutManager mLinearLayoutManager;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RelativeLayout mRelativeError;
    private TextView mTxtViewError;
    private InterstitialAd mInterstitialAd;
    /**
     * Async API callbacks check this before they touch the error layout or getActivity(), because
     * the fragment may have been detached while the request was running.
     */
    private Boolean isAttached = false;
    private String TAG = "Retrofit";
    /**
     * Remembers which row asked for storage permission, so onRequestPermissionsResult can resume
     * that download once permission is granted.
     */
    private int postionRequested = 0;
    /**
     * LOAD and SHOW are the handler's arg1 values, and DELAY is the wait before each, in ms.
     */
    private final int LOAD = 0;
    private final int SHOW = 1;
    private final long DELAY = 5000;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the whole list from the database; the view is updated only when rows exist
            // and the adapter has been created, otherwise the broadcast is ignored.
            DashboardFragment.this.mBookList = DashboardFragment.this.mDatabaseManager.getBooks();
            if (DashboardFragment.this.mBookList != null && DashboardFragment.this.mBookList.size() > 0 && DashboardFragment.this.adapter != null) {
                DashboardFragment.this.checkBooks();
                DashboardFragment.this.adapter.setData(DashboardFragment.this.mBookList);
            }
        }
    };
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Closing the ad also drops every pending LOAD or SHOW message, so no second
            // interstitial follows from an earlier schedule.
            AppElements.isFirstTime = false;
            DashboardFragment.this.mHandler.removeCallbacksAndMessages(null);
        }
    };
    // arg1 0 loads the interstitial and schedules showing it, arg1 1 shows it.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped when the fragment has no activity or the app is purchased.
            if (DashboardFragment.this.getActivity() != null && !Preferences.getSharedPreferencesBoolean(DashboardFragment.this.getActivity(), AppElements.APP_PURCHASED, false)) {
                switch (msg.arg1) {
                    case LOAD:
                        DashboardFragment.this.initializeInterstitialAd();
                        Message msgInterstitial = new Message();
                        msgInterstitial.arg1 = SHOW;
                        // onResume clears shouldShowAtResume right after posting LOAD, so SHOW is
                        // normally scheduled: a resume at 0 ms loads at 5000 ms and shows at 10000
                        // ms. If the flag has been set again by then, the ad is only loaded.
                        if (!AppElements.shouldShowAtResume) {
                            DashboardFragment.this.mHandler.sendMessageDelayed(msgInterstitial, DELAY);
                            return;
                        }
                        return;
                    case SHOW:
                        DashboardFragment.this.showInterstitial();
                        return;
                    default:
                        return;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // If building the view fails, the user sees an error toast and the hosting activity is
        // closed.
        try {
            init(view);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showToast(getActivity(), getActivity().getString(R.string.error_occurred));
            getActivity().finish();
        }
        // Helper.startDownload is called on every view creation, whether or not a download was
        // requested in this session.
        Helper.startDownload(getActivity());
        // The interstitial object must exist before onResume can post LOAD, because
        // initializeInterstitialAd and showInterstitial both use it.
        this.mInterstitialAd = new InterstitialAd(getActivity());
        this.mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id_Intertial));
        this.mInterstitialAd.setAdListener(this.mAdListener);
        if (Helper.isNetworkAvailable(getActivity()).booleanValue()) {
            initializeInterstitialAd();
        }
        return view;
    }

    private void init(View view) {
        this.mDatabaseManager = new DatabaseManager(getActivity());
        this.mRelativeError = (RelativeLayout) view.findViewById(R.id.relativeError);
        this.mTxtViewError = (TextView) view.findViewById(R.id.txtViewError);
        this.mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.mButtonRetry = (Button) view.findViewById(R.id.btnRetry);
        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLinearLayoutManager = new LinearLayoutManager(getActivity());
        this.mRecyclerView.setLayoutManager(this.mLinearLayoutManager);
        // This empty list is replaced by the database result below; it serves until that result
        // comes back.
        this.mBookList = new ArrayList();
        this.mButtonRetry.setOnClickListener(this);
        this.isFirstTimeGlobal = true;
        this.mAdView = (AdView) view.findViewById(R.id.ad_view);
        this.mBookList = this.mDatabaseManager.getBooks();
        // Stored books are resynced with storage and shown at once; an empty or null result
        // triggers the network fetch, and addBook then builds the adapter.
        if (this.mBookList != null && this.mBookList.size() > 0) {
            checkBooks();
            loadBooks();
        } else {
            getStorageData("Kasm Us Waqt Ki");
        }
        initializeAds();
    }

    private void loadBooks() {
        // Hides the progress bar (8 is View.GONE), shows the list (0 is View.VISIBLE) and binds a
        // new adapter to the current list.
        this.mProgressBar.setVisibility(8);
        this.mRecyclerView.setVisibility(0);
        this.adapter = new BooksAdapter(getActivity(), this.mBookList, this);
        this.mRecyclerView.setAdapter(this.adapter);
    }

    private void getStorageData(String title) {
        if (Helper.isNetworkAvailable(getActivity()).booleanValue()) {
            this.mRelativeError.setVisibility(8);
            this.mProgressBar.setVisibility(0);
            // The list is reset before the request, so the callback builds it only from the
            // response.
            this.mBookList = new ArrayList();
            ApiInterface bookInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<BookResponse> call = bookInterface.getBook("getBook", "Kasm Us Waqt Ki");
            call.enqueue(new retrofit2.Callback<BookResponse>() {
                @Override
                public void onResponse(Call<BookResponse> call2, Response<BookResponse> response) {
                    // The response must be both HTTP 200 and marked successful before its body is
                    // read.
                    if (response != null && response.code() == 200 && response.isSuccessful()) {
                        List<com.pelvanor.pojo.Book> books = response.body().getBook();
                        for (com.pelvanor.pojo.Book book : books) {
                            String url = book.getUrl();
                            // Each API item becomes a database book with the given title, a file
                            // name built by Helper.getFormattedName from the title, the volume and
                            // a .pdf extension, the volume and size as strings, and the item's
                            // URL.
                            Book bookDb = new Book(null, title, Helper.getFormattedName(title, book.getVolume() + "", ".pdf"), book.getVolume() + "", url, book.getSize(), 0);
                            DashboardFragment.this.addBook(bookDb);
                        }
                        // Statuses are synced with storage only after every book has been added,
                        // and then the adapter is given the final list.
                        DashboardFragment.this.checkBooks();
                        if (DashboardFragment.this.adapter != null) {
                            DashboardFragment.this.adapter.setData(DashboardFragment.this.mBookList);
                        }
                        DashboardFragment.this.mRecyclerView.setVisibility(0);
                        return;
                    }
                    // Any non-200 reply shows the error layout with the retry button, unless the
                    // fragment has been detached meanwhile.
                    if (DashboardFragment.this.isAttached.booleanValue()) {
                        DashboardFragment.this.showErrorLayout(DashboardFragment.this.getActivity().getString(R.string.error_occurred), true);
                    }
                }

                @Override
                public void onFailure(Call<BookResponse> call2, Throwable t) {
                    if (DashboardFragment.this.isAttached.booleanValue()) {
                        DashboardFragment.this.showErrorLayout(DashboardFragment.this.getActivity().getString(R.string.error_occurred), true);
                    }
                    Log.e(DashboardFragment.this.TAG, t.toString());
                }
            });
        } else if (this.isAttached.booleanValue()) {
            // Offline, the banner is hidden too, because it could not load.
            showErrorLayout(getActivity().getString(R.string.no_internet_connectivity), true);
            this.mAdView.setVisibility(8);
        }
    }

    /**
     * Each fetched book is added to the shared list and inserted into the database. The first call
     * creates and attaches the adapter; later calls only notify it, which works because the
     * adapter holds this same list.
     */
    private void addBook(Book book) {
        this.mProgressBar.setVisibility(8);
        this.mBookList.add(book);
        this.mDatabaseManager.insertBook(book);
        if (this.adapter == null) {
            this.adapter = new BooksAdapter(getActivity(), this.mBookList, this);
            this.mRecyclerView.setAdapter(this.adapter);
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    private void initializeAds() {
        // The banner is hidden when offline or when the app is purchased; otherwise a new ad
        // request is sent.
        if (!Helper.isNetworkAvailable(getActivity()).booleanValue() || Preferences.getSharedPreferencesBoolean(getActivity(), AppElements.APP_PURCHASED, false)) {
            this.mAdView.setVisibility(8);
            return;
        }
        this.mAdView.setVisibility(0);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mAdView.loadAd(adRequest);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isAttached = false;
    }

    @Override
    public void OnItemClick(View view, int position) {
        // Only taps on the card view are handled. Status 0 asks to download, 1 opens the PDF if
        // its file is still on storage, and 2 reports a download in progress, or no connectivity
        // when offline.
        switch (view.getId()) {
            case R.id.cardView:
                Book book = this.mBookList.get(position);
                switch (book.getDownloadStatus()) {
                    case 0:
                        getAlertDialog(position).show();
                        break;
                    case 1:
                        String fileName = book.getName();
                        if (checkBook(fileName)) {
                            Helper.openPdfFile(getActivity(), fileName);
                            break;
                        }
                        break;
                    case 2:
                        if (Helper.isNetworkAvailable(getActivity()).booleanValue()) {
                            Helper.showToast(getActivity(), "Download in process");
                            break;
                        } else {
                            Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
                            break;
                        }
                }
        }
    }

    @Override
    public void OnItemDownload(View view, int position) {
        // Same handling as a card tap, except status 1, because the adapter hides the download
        // icon for downloaded books.
        Book book = this.mBookList.get(position);
        switch (book.getDownloadStatus()) {
            case 0:
                getAlertDialog(position).show();
                return;
            case 2:
                if (Helper.isNetworkAvailable(getActivity()).booleanValue()) {
                    Helper.showToast(getActivity(), "Download in process");
                    return;
                } else {
                    Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onDestroy() {
        if (this.mAdView != null) {
            this.mAdView.destroy();
        }
        // Unregisters the receiver registered in onCreate, so broadcasts stop reaching a destroyed
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.broadcastReceiver);
        super.onDestroy();
    }

    private boolean checkBook(String fileName) {
        return Helper.isFileExists(fileName);
    }

    private void showErrorLayout(String error, Boolean isShowErrorLayout) {
        // With false, the list comes back and the error layout is hidden, and the message is
        // ignored; with true, the progress bar and list are hidden and the message is shown.
        if (!isShowErrorLayout) {
            this.mRecyclerView.setVisibility(0);
            this.mRelativeError.setVisibility(8);
            return;
        }
        this.mProgressBar.setVisibility(8);
        this.mRecyclerView.setVisibility(8);
        this.mRelativeError.setVisibility(0);
        this.mTxtViewError.setText(error);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRetry:
                // Retries the same fixed-title fetch used at startup.
                getStorageData("Kasm Us Waqt Ki");
                return;
            default:
                return;
        }
    }

    @Override
    public void onPause() {
        // Pauses and resumes the banner along with the fragment, as AdView requires.
        if (this.mAdView != null) {
            this.mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mAdView != null) {
            this.mAdView.resume();
        }
        // The flag is consumed here, so each time it is set, it yields one LOAD message 5000 ms
        // later.
        if (AppElements.shouldShowAtResume) {
            Message msgInterstitial = new Message();
            msgInterstitial.arg1 = LOAD;
            this.mHandler.sendMessageDelayed(msgInterstitial, DELAY);
            AppElements.shouldShowAtResume = false;
        }
    }

    private void registerReceiver() {
        // Called from onCreate, where getActivity() already returns the host activity.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_PROGRESS);
        bManager.registerReceiver(this.broadcastReceiver, intentFilter);
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array counts as a denial. On a grant, the download resumes
                // for the row saved in postionRequested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestFileDownload(this.postionRequested);
                    return;
                }
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.recyclerView), "Permission Denied, Please allow to proceed !", Snackbar.LENGTH_LONG);
                // The Settings action opens this app's system details page, where the permission
                // can be granted by hand.
                snackbar.setAction(getResources().getString(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DashboardFragment.this.getActivity() != null) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", DashboardFragment.this.getActivity().getPackageName(), null);
                            intent.setData(uri);
                            DashboardFragment.this.getActivity().startActivity(intent);
                        }
                    }
                });
                snackbar.show();
                return;
            default:
                return;
        }
    }

    // Syncs each book's download status with whether its file exists on storage.
    private void checkBooks() {
        // A book whose file exists becomes status 1, and a status 1 book whose file is gone falls
        // back to 0. A status 2 book without a file stays at 2. Only rows that changed are written
        // to the database; for example, a status 2 book whose file is now present becomes 1 and is
        // updated.
        for (int i = 0; i < this.mBookList.size(); i++) {
            Book book = this.mBookList.get(i);
            boolean isChanged = false;
            if (Helper.isFileExists(book.getName())) {
                if (book.getDownloadStatus().intValue() != 1) {
                    book.setDownloadStatus(1);
                    isChanged = true;
                    this.mBookList.set(i, book);
                }
            } else if (book.getDownloadStatus().intValue() == 1) {
                isChanged = true;
                book.setDownloadStatus(0);
                this.mBookList.set(i, book);
            }
            if (isChanged) {
                this.mDatabaseManager.updateBook(book);
            }
        }
    }

    public AlertDialog getAlertDialog(final int position) {
        // One dialog is reused, but both buttons are set again on each call, so the Yes button
        // always acts on the latest position.
        if (this.alertDialog == null) {
            this.alertDialog = new AlertDialog.Builder(getActivity()).create();
        }
        this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On platforms that need runtime permissions, storage permission is checked first;
                // if it is missing, the position is saved and permission is requested, and the
                // download resumes in onRequestPermissionsResult.
                if (Helper.isRunTimePermission()) {
                    if (DashboardFragment.this.checkPermission()) {
                        DashboardFragment.this.requestFileDownload(position);
                        return;
                    } else {
                        DashboardFragment.this.postionRequested = position;
                        DashboardFragment.this.requestPermission();
                        return;
                    }
                }
                DashboardFragment.this.requestFileDownload(position);
            }
        });
        this.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.alertDialog.setMessage("Do you want to Download this file?");
        return this.alertDialog;
    }

    private void requestFileDownload(int position) {
        // Offline, only a toast is shown, and the book keeps its status.
        if (Helper.isNetworkAvailable(getActivity()).booleanValue()) {
            // Marks the request (the preference flag, plus status 2 in memory and in the
            // database), then starts the transfer.
            Preferences.putSharedPreferencesBoolean(getActivity(), AppElements.IS_DOWNLOAD_REQUESTED, true);
            this.mBookList.get(position).setDownloadStatus(2);
            this.mDatabaseManager.updateBook(this.mBookList.get(position));
            this.adapter.setData(this.mBookList);
            Helper.showToast(getActivity(), "Download in Progress");
            Helper.startDownload(getActivity());
            return;
        }
        Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
    }

    private void showInterstitial() {
        // Shows the interstitial only once it has finished loading; otherwise the SHOW message
        // does nothing.
        if (this.mInterstitialAd != null && this.mInterstitialAd.isLoaded()) {
            this.mInterstitialAd.show();
        }
    }

    private void initializeInterstitialAd() {
        // Skipped while an ad is loading or already loaded, so repeated LOAD messages don't send
        // duplicate requests. It is also skipped without an activity or when the app is purchased.
        if (getActivity() != null && !this.mInterstitialAd.isLoading() && !this.mInterstitialAd.isLoaded() && !Preferences.getSharedPreferencesBoolean(getActivity(), AppElements.APP_PURCHASED, false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.mInterstitialAd.loadAd(adRequest);
        }
    }
}
