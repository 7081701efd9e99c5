package com.belletro.apps.unobreakingnewsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import searchapi.SearchApiStandIn;

/**
 * The three tabs as the app runs them: through MainActivity, the fragments, the fetcher modules
 * and NetworkHelper to the search API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView open(int tab, int list) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = activity.findViewById(list);
        AppRun.waitFor("first page", () -> recyclerView.getAdapter() != null);
        return recyclerView;
    }

    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void loadNextPage(RecyclerView list) throws Exception {
        int rows = list.getAdapter().getItemCount();
        scrollToEnd(list);
        AppRun.waitFor("next page", () -> list.getAdapter().getItemCount() > rows);
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void assertAdRows(RecyclerView list, int... positions) {
        for (int position : positions) {
            assertEquals(1, list.getAdapter().getItemViewType(position));
            // The ads stand-in shows its label once the adapter has called loadAd.
            assertEquals("Ad", text(list, position, R.id.ad_view));
        }
    }

    @Test
    public void newsTabShowsFirstPageWithAdRowsAndAppendsTheNextOnScroll() throws Exception {
        RecyclerView list = open(0, R.id.tab_news_recycler_view);
        // Ten results, one without a link skipped, and an ad row after every four cards.
        assertEquals(11, list.getAdapter().getItemCount());
        assertAdRows(list, 4, 9);
        assertEquals("River festival opens with a boat parade", text(list, 0, R.id.news_title));
        assertTrue(text(list, 0, R.id.news_date).matches("\\d\\d:\\d\\d"));
        loadNextPage(list);
        // start=11 brings the next ten, appended without ad rows.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("Children's day at the river festival", text(list, 11, R.id.news_title));
    }

    @Test
    public void imagesTabShowsFirstPageWithAdRowsAndAppendsTheNextOnScroll() throws Exception {
        RecyclerView list = open(1, R.id.tab_images_recycler_view);
        // Ten image results, one without formattedUrl skipped.
        assertEquals(11, list.getAdapter().getItemCount());
        assertAdRows(list, 4, 9);
        assertEquals("Lantern parade on the main street", text(list, 0, R.id.image_title));
        assertEquals("photos.example.org/lantern-01", text(list, 0, R.id.image_description));
        // The first label replaces the formatted URL.
        assertEquals("Parade photos", text(list, 2, R.id.image_description));
        assertEquals("Lantern makers", text(list, 5, R.id.image_title));
        loadNextPage(list);
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("Star lanterns", text(list, 11, R.id.image_title));
    }

    @Test
    public void videosTabShowsFirstPageAndPagesByTokenUntilThereIsNone() throws Exception {
        RecyclerView list = open(2, R.id.tab_videos_recycler_view);
        assertEquals(24, list.getAdapter().getItemCount());
        assertAdRows(list, 4, 9, 14, 19);
        assertEquals("River festival boat parade, day 1", text(list, 0, R.id.video_title));
        // Today's videos show the time, older ones month and day.
        assertTrue(text(list, 0, R.id.video_date).matches("\\d\\d:\\d\\d"));
        assertEquals(AppRun.utc("MMM d", 1545), text(list, 18, R.id.video_date));
        // An empty description is hidden.
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.video_description).getVisibility());

        loadNextPage(list);
        assertEquals(44, list.getAdapter().getItemCount());
        assertEquals("River festival night market, day 2", text(list, 24, R.id.video_title));
        // The last page has no nextPageToken, which the module counts as a failure.
        scrollToEnd(list);
        View retry = activity.findViewById(R.id.retry_view);
        AppRun.waitFor("retry view", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(44, list.getAdapter().getItemCount());
    }

    @Test
    public void failureShowsSnackbarAndRetryViewAndATapOnTheRootRetries() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchApiStandIn.stop();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.tab_images_recycler_view);
        View retry = activity.findViewById(R.id.retry_view);
        View root = activity.findViewById(R.id.root_view);
        // With no network no request is sent.
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.common_no_internet),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // The network is back but the server is down: the request fails.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        root.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        AppRun.waitFor("retry view after a failed request", () -> retry.getVisibility() == View.VISIBLE);

        SearchApiStandIn.start();
        root.performClick();
        AppRun.waitFor("images", () -> list.getAdapter() != null);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(11, list.getAdapter().getItemCount());
    }
}
