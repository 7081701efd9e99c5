/*
 * Shows a paged list of news cards fetched through NewsFetcherModule, adding a batch each time the
 * list is scrolled to its end. tryConnection starts every request: the first comes from
 * onActivityCreated, retries come from a tap on the root view, and later pages come from the
 * scroll listener. Each request sends the running offset newsLoaded, which grows by the count
 * returned with each successful batch. mLoading blocks the scroll listener while a request is
 * pending. The first non-empty batch creates the adapter with an ad placeholder mixed in after
 * each four news items, and later batches are appended as they are.
 */
package com.belletro.apps.unobreakingnewsds.frags;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.adaps.NewsCardAdapter;
import com.belletro.apps.unobreakingnewsds.helps.AnimationHelper;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.helps.StringUtils;
import com.belletro.apps.unobreakingnewsds.model.News;
import com.belletro.apps.unobreakingnewsds.module.NewsFetcherModule;

import java.util.List;

public class NewsTabFragment extends Fragment  implements View.OnClickListener {
    public static final String TAG = "BNDS_NEWS_FRAG";
    private View mRootView;
    private RecyclerView mRecyclerView;
    private NewsCardAdapter mCardAdapter;
    private View mProgressBar;
    private RecyclerView.OnScrollListener mScrollListener;
    private LinearLayoutManager mLlm;
    private View mRetryView;
    /**
     * Offset for the next request; it is advanced only by a non-empty batch received while
     * attached whose count parses as an integer.
     */
    private int newsLoaded = 0;
    /**
     * Set when a request starts and cleared on success or on an error while hidden; scrolling to
     * the end starts a request only while it is false.
     */
    private boolean mLoading = false;

    public static NewsTabFragment newInstance() {
        return new NewsTabFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_news, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.tab_news_recycler_view);
        mProgressBar = rootView.findViewById(R.id.tab_news_progress);
        mRootView = rootView.findViewById(R.id.root_view);
        mRetryView = rootView.findViewById(R.id.retry_view);
        // A view made again for this instance gets the list loaded so far.
        if (mCardAdapter != null) {
            mRecyclerView.setAdapter(mCardAdapter);
            mLlm = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLlm);
            // mScrollListener is non-null here because the success callback creates it right after
            // the adapter.
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Called after onCreateView, so the progress bar, root view and retry view exist for
        // tryConnection and its retry prompt.
        tryConnection();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The root view is clickable only while the retry prompt shows; clearing the listener
            // and hiding the prompt before retrying keeps repeated taps from starting parallel
            // requests.
            case R.id.root_view:
                mRootView.setOnClickListener(null);
                mRetryView.setVisibility(View.GONE);
                tryConnection();
            default:
                break;
        }
    }

    /**
     * Skipped when the views were never created; otherwise it shows the message and makes the
     * whole root view a retry button.
     */
    private void prepareSnackbarAndRetry(String message) {
        if (mRootView != null) {
            Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
            mRootView.setOnClickListener(this);
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    private void tryConnection() {
        // Offline, no request is made and mLoading is left as it was; the user is offered a retry
        // instead.
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            mLoading = true;
            AnimationHelper.fadeView(getActivity(), mProgressBar, true, null);
            String search = StringUtils.daleLaVuelta(getString(R.string.youtube_search));
            // The running offset is passed as text; every callback first checks getActivity()
            // because the fragment may have left its activity by the time it runs.
            NewsFetcherModule.fetchNews(search, getString(R.string.cs_api_key),
                    getString(R.string.cs_news_search_engine),""+newsLoaded,
                    new NewsFetcherModule.NewsRequestListener() {
                @Override
                public void success(List<News> news, String newsLoad) {
                    mLoading = false;
                    Activity activity = getActivity();
                    // If the fragment is detached, the batch is discarded and newsLoaded stays, so
                    // the same offset is requested next time.
                    if (activity != null) {
                        AnimationHelper.fadeView(activity, mProgressBar, false, null);
                        // A null or empty batch only clears mLoading, so the list and offset are
                        // unchanged and the next scroll to the end retries.
                        if (news != null && news.size() > 0) {
                            try {
                                // The offset advances by the count returned with the batch rather
                                // than news.size(); an unparseable count is logged and the offset
                                // stays put.
                                newsLoaded += Integer.parseInt(newsLoad);
                            } catch (Exception e) {
                                Log.e(TAG, "Can't parse integer: " + newsLoad);
                            }
                            if (mCardAdapter == null) {
                                //Inserto un ad cada 5 elementos
                                for (int i = 0; i < news.size()/5; i++) {
                                    News ad = new News();
                                    ad.setAd(true);
                                    news.add(((i+1) * 5) - 1, ad);
                                }
                                // The adapter holds this list with the ads in it; further batches
                                // go through addNews.
                                mCardAdapter = new NewsCardAdapter(activity, news);
                                mRecyclerView.setAdapter(mCardAdapter);
                                mLlm = new LinearLayoutManager(activity);
                                mRecyclerView.setLayoutManager(mLlm);
                            } else {
                                // Appended batches get no ad placeholders.
                                mCardAdapter.addNews(news);
                            }
                            // Built once per fragment and re-attached in onCreateView whenever the
                            // view is recreated.
                            if (mScrollListener == null) {
                                mScrollListener = new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        if(!mLoading) {
                                            int visibleItemCount = mLlm.getChildCount();
                                            int totalItemCount = mLlm.getItemCount();
                                            int pastVisibleItems = mLlm.findFirstVisibleItemPosition();
                                            // True once the last item is on screen; for example, 4
                                            // visible rows starting at position 16 in a 20-item
                                            // list give 16+4=20 >= 20.
                                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                                tryConnection();
                                            }
                                        }
                                    }
                                };
                                mRecyclerView.addOnScrollListener(mScrollListener);
                            }
                        }
                    }
                }

                @Override
                public void error(String message) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        AnimationHelper.fadeView(activity, mProgressBar, false, null);
                        // When visible, mLoading remains true, so the scroll listener won't fetch
                        // and only the retry tap does.
                        if (isVisible()) {
                            prepareSnackbarAndRetry(getString(R.string.common_no_internet));
                        } else {
                            // With no retry offered, the next scroll to the end may try again.
                            mLoading = false;
                        }
                    }
                }

                @Override
                public Context getContext() {
                    // Returns null when the fragment is no longer attached.
                    return getActivity();
                }
            });
        } else {
            prepareSnackbarAndRetry(getString(R.string.common_no_internet));
        }
    }
}
