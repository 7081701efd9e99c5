/*
 * Shows a paged list of image cards fetched through ImageFetcherModule, loading another batch when
 * the list is scrolled to its end. tryConnection starts every request: onActivityCreated calls it
 * for the first batch, a tap on the root view calls it after a failure, and the scroll listener
 * calls it for later pages. Two fields are shared by these paths. imagesLoaded is the offset sent
 * with each request, and it is advanced by the count the response reports. mLoading keeps the
 * scroll listener from starting another request while one is pending. The first non-empty batch
 * builds the adapter with ad placeholders mixed in, and later batches are appended to it.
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
import com.belletro.apps.unobreakingnewsds.adaps.ImageCardAdapter;
import com.belletro.apps.unobreakingnewsds.helps.AnimationHelper;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.helps.StringUtils;
import com.belletro.apps.unobreakingnewsds.model.Image;
import com.belletro.apps.unobreakingnewsds.module.ImageFetcherModule;

import java.util.List;

public class ImagesTabFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "BNDS_IMG_FRAG";
    private View mRootView;
    private RecyclerView mRecyclerView;
    private ImageCardAdapter mCardAdapter;
    private View mProgressBar;
    private RecyclerView.OnScrollListener mScrollListener;
    private LinearLayoutManager mLlm;
    private View mRetryView;
    /**
     * Offset sent as the start of the next request; it grows only when a non-empty batch arrives
     * while attached and its count parses.
     */
    private int imagesLoaded = 0;
    /**
     * True from the start of a request until success, or until an error while the fragment is
     * hidden; the scroll listener fetches only while it is false.
     */
    private boolean mLoading = false;

    public static ImagesTabFragment newInstance() {
        return new ImagesTabFragment();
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

        View rootView = inflater.inflate(R.layout.frag_images, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.tab_images_recycler_view);
        mProgressBar = rootView.findViewById(R.id.tab_images_progress);
        mRootView = rootView.findViewById(R.id.root_view);
        mRetryView = rootView.findViewById(R.id.retry_view);
        // A view made again for this instance gets the list loaded so far.
        if (mCardAdapter != null) {
            mRecyclerView.setAdapter(mCardAdapter);
            mLlm = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLlm);
            // The adapter and this listener are created in the same success call, so the listener
            // is set whenever the adapter is.
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Runs after onCreateView, so the progress bar and the views the retry prompt needs
        // already exist.
        tryConnection();
    }

    @Override
    public void onClick(View view) {
        // Only the root view registers this fragment as listener, and only while the retry prompt
        // is up; removing the listener first keeps extra taps from starting more requests.
        switch (view.getId()) {
            case R.id.root_view:
                mRootView.setOnClickListener(null);
                mRetryView.setVisibility(View.GONE);
                tryConnection();
            default:
                break;
        }
    }

    /**
     * Does nothing if the views were never created; otherwise it shows the message and turns a tap
     * anywhere on the root view into a retry.
     */
    private void prepareSnackbarAndRetry(String message) {
        if (mRootView != null) {
            Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
            mRootView.setOnClickListener(this);
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    private void tryConnection() {
        // With no network, no request starts and mLoading keeps its value; the retry prompt is
        // shown instead.
        if (NetworkHelper.isNetworkAvailable(getActivity())) {
            mLoading = true;
            AnimationHelper.fadeView(getActivity(), mProgressBar, true, null);
            String search = StringUtils.daleLaVuelta(getString(R.string.image_search));
            // The offset is sent as a string; each callback below checks getActivity() before
            // touching views, since the fragment may be detached by then.
            ImageFetcherModule.fetchImages(
                    search,
                    getString(R.string.cs_api_key),
                    getString(R.string.cs_img_search_engine),
                    imagesLoaded + "",
                    new ImageFetcherModule.ImagesRequestListener() {
                @Override
                public void success(List<Image> images, String imgLoaded) {
                    mLoading = false;
                    Activity activity = getActivity();
                    // A detached fragment drops the batch and leaves imagesLoaded unchanged, so
                    // the next request asks for the same offset.
                    if (activity != null) {
                        AnimationHelper.fadeView(activity, mProgressBar, false, null);
                        // A null or empty batch changes nothing but mLoading, which is already
                        // false, so the next scroll to the end asks again.
                        if (images != null && images.size() > 0) {
                            try {
                                // The count passed back with the batch, not images.size(),
                                // advances the offset; if it doesn't parse, the offset stays and
                                // the next request repeats it.
                                imagesLoaded += Integer.parseInt(imgLoaded);
                            } catch (Exception e) {
                                Log.e(TAG, "Can't parse integer: " + imgLoaded);
                            }
                            if (mCardAdapter == null) {
                                //Inserto un ad cada 5 elementos
                                for (int i = 0; i < images.size()/5; i++) {
                                    Image ad = new Image();
                                    ad.setAd(true);
                                    images.add(((i+1) * 5) - 1, ad);
                                }
                                // The adapter keeps this same list, ads included, and later
                                // batches reach it through addImages.
                                mCardAdapter = new ImageCardAdapter(activity, images);
                                mRecyclerView.setAdapter(mCardAdapter);
                                mLlm = new LinearLayoutManager(activity);
                                mRecyclerView.setLayoutManager(mLlm);
                            } else {
                                // Later batches are appended without ad slots.
                                mCardAdapter.addImages(images);
                            }
                            // Created and added only once; onCreateView re-adds it when the
                            // RecyclerView is made again.
                            if (mScrollListener == null) {
                                mScrollListener = new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        if(!mLoading) {
                                            int visibleItemCount = mLlm.getChildCount();
                                            int totalItemCount = mLlm.getItemCount();
                                            int pastVisibleItems = mLlm.findFirstVisibleItemPosition();
                                            // Fetches once the last item is on screen; for
                                            // example, 12 items with the first visible at 8 and 4
                                            // on screen gives 8+4=12 >= 12.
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
                        // While visible, mLoading stays true, so scrolling won't refetch and only
                        // a tap on the retry prompt starts a new request.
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
                    // Returns null once the fragment is detached from its activity.
                    return getActivity();
                }
            });
        } else {
            prepareSnackbarAndRetry(getString(R.string.common_no_internet));
        }
    }
}
