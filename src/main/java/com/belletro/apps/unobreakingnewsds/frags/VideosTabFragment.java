/*
 * Shows a paged list of video cards fetched through VideoFetcherModule. It loads the next page
 * when the list is scrolled to its end, and turns the screen into a tap-to-retry target when a
 * fetch cannot start or fails. tryConnection is the single entry point: onActivityCreated calls it
 * for the first page, the scroll listener calls it for later pages and onClick calls it for
 * retries. The mLoading flag and the nextToken field are shared by the fetch callbacks and the
 * scroll listener, and together decide whether another page may be requested.
 */
package com.belletro.apps.unobreakingnewsds.frags;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.adaps.VideoCardAdapter;
import com.belletro.apps.unobreakingnewsds.helps.AnimationHelper;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.helps.StringUtils;
import com.belletro.apps.unobreakingnewsds.model.Video;
import com.belletro.apps.unobreakingnewsds.module.VideoFetcherModule;

import java.util.List;

public class VideosTabFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "BNDS_VIDEO_FRAG";

    private RecyclerView mRecyclerView;
    private VideoCardAdapter mCardAdapter;
    private View mProgressBar, mRootView, mRetryView;
    private LinearLayoutManager mLlm;
    private boolean mLoading = false;
    private RecyclerView.OnScrollListener mScrollListener;
    /**
     * Page token from the last nonempty response. It is null until then, so the first request asks
     * for the first page, and again after the last page, so scrolling asks for no more.
     */
    private String nextToken;

    /**
     * The framework recreates fragments through this public no-argument constructor, so no state
     * may depend on constructor arguments.
     */
    public VideosTabFragment() {
    }

    public static VideosTabFragment newInstance() {
        return new VideosTabFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_videos, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.tab_videos_recycler_view);
        mProgressBar = rootView.findViewById(R.id.tab_videos_progress);
        mRootView = rootView.findViewById(R.id.root_view);
        mRetryView = rootView.findViewById(R.id.retry_view);
        // A view made again for this instance gets the list loaded so far.
        if (mCardAdapter != null) {
            mRecyclerView.setAdapter(mCardAdapter);
            mLlm = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLlm);
            // The listener is created in the same success branch that builds the adapter, so it
            // exists whenever the adapter does.
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Runs once the view exists, so on the no-network path prepareSnackbarAndRetry has
        // mRootView to anchor the snackbar to.
        tryConnection();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.root_view:
                // Clearing the listener first means further taps do nothing until
                // prepareSnackbarAndRetry offers a retry again.
                mRootView.setOnClickListener(null);
                mRetryView.setVisibility(View.GONE);
                tryConnection();
                break;
        }
    }

    /**
     * Turns the whole root view into a retry button and shows the retry hint; before onCreateView
     * has run it does nothing.
     */
    private void prepareSnackbarAndRetry(final String message){
        if (mRootView != null) {
            Snackbar snackbar = Snackbar.make(mRootView,
                    message,
                    Snackbar.LENGTH_LONG);
            snackbar.show();
            mRootView.setOnClickListener(this);
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    private void tryConnection(){
        if (NetworkHelper.isNetworkAvailable(getActivity())){
            // While this is true, scrolling starts no further fetches. The success callback resets
            // it, and so does a failure that offers no retry.
            mLoading = true;
            AnimationHelper.fadeView(getActivity(), mProgressBar, true, null);
            String search = StringUtils.daleLaVuelta(getString(R.string.youtube_search));
            // On the first call nextToken is null, so the first page is requested; later calls
            // pass the token saved from the previous nonempty page.
            VideoFetcherModule.fetchVideos(search, getString(R.string.youtube_api_key), nextToken, new VideoFetcherModule.VideosRequestListener() {
                @Override
                public void success(final List<Video> videos, final String nextToken) {
                        // Cleared before the activity check, so the flag is reset even when the
                        // fragment has been detached and no views are updated.
                        mLoading = false;
                        Activity activity = getActivity();
                        if (activity != null) {
                            AnimationHelper.fadeView(activity, mProgressBar, false, null);
                            if (videos != null && videos.size() > 0) {
                                VideosTabFragment.this.nextToken = nextToken;
                                // Only the first nonempty page builds the adapter and gets ad
                                // placeholders; later pages go through addVideos.
                                if (mCardAdapter == null) {
                                        // Insert an ad placeholder after every four videos
                                        for (int i = 0; i < videos.size() / 5; i++) {
                                            // The loop bound is re-read as ads are added. With 10
                                            // videos it makes two passes and puts ads at indexes 4
                                            // and 9 of the final 12 items.
                                            Video ad = new Video();
                                            ad.setAd(true);
                                            videos.add(((i + 1) * 5 - 1), ad);
                                        }
                                    mCardAdapter = new VideoCardAdapter(activity, videos);
                                    mRecyclerView.setAdapter(mCardAdapter);
                                    mLlm = new LinearLayoutManager(activity);
                                    mRecyclerView.setLayoutManager(mLlm);
                                } else {
                                    mCardAdapter.addVideos(videos);
                                }
                                if (mScrollListener == null) {
                                    mScrollListener = new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            if (!mLoading && VideosTabFragment.this.nextToken != null) {
                                                int visibleItemCount = mLlm.getChildCount();
                                                int totalItemCount = mLlm.getItemCount();
                                                int pastVisibleItems = mLlm.findFirstVisibleItemPosition();
                                                // Fires when the last item is on screen. With first
                                                // visible position 8, 4 attached children and 12
                                                // items, 8 + 4 reaches 12 and the next page is
                                                // requested.
                                                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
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
                    if (activity != null){
                        AnimationHelper.fadeView(activity, mProgressBar, false, null);
                        // Only while the fragment is added, shown and attached is a retry offered,
                        // and mLoading then stays true until the user taps.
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
                    // Hands the fetch the hosting activity, which is null once the fragment is
                    // detached.
                    return getActivity();
                }
            });

        } else {
            // Without a network no fetch starts, and mLoading keeps its current value.
            prepareSnackbarAndRetry(getString(R.string.common_no_internet));
        }
    }
}
