package com.belletro.apps.unobreakingnewsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import java.util.Arrays;
import java.util.TimeZone;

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

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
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
        // The feed's times are UTC; the app shows them in the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        String before = AppRun.local("HH:mm", 0);
        RecyclerView list = open(2, R.id.tab_videos_recycler_view);
        assertEquals(24, list.getAdapter().getItemCount());
        assertAdRows(list, 4, 9, 14, 19);
        assertEquals("River festival boat parade, day 1", text(list, 0, R.id.video_title));
        // Today's videos show the time, older ones month and day.
        assertTrue(Arrays.asList(before, AppRun.local("HH:mm", 0)).contains(text(list, 0, R.id.video_date)));
        assertEquals(AppRun.local("MMM d", 1545), text(list, 18, R.id.video_date));
        // An empty description is hidden.
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.video_description).getVisibility());

        loadNextPage(list);
        assertEquals(44, list.getAdapter().getItemCount());
        assertEquals("River festival night market, day 2", text(list, 24, R.id.video_title));
        // The last page has no nextPageToken: it is shown, and a scroll past it asks for no more.
        loadNextPage(list);
        int rows = list.getAdapter().getItemCount();
        assertEquals("River festival bridge walk, day 3", text(list, rows - 1, R.id.video_title));
        scrollToEnd(list);
        Thread.sleep(500);
        scrollToEnd(list);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /**
     * A finger's touch on the retry view: ACTION_DOWN and ACTION_UP dispatched to the window. The
     * main looper then runs the click that it posts, and stops once the retry view hides, before
     * a response that may follow.
     */
    private void touch(View retry) {
        int[] at = new int[2];
        retry.getLocationInWindow(at);
        float x = at[0] + retry.getWidth() / 2f;
        float y = at[1] + retry.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (retry.getVisibility() == View.VISIBLE && !looper.isIdle()) {
            looper.runOneTask();
        }
    }

    @Test
    public void failureShowsSnackbarAndRetryViewAndATouchOnItRetriesOnEachTab() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        int[] lists = {R.id.tab_images_recycler_view, R.id.tab_videos_recycler_view, R.id.tab_news_recycler_view};
        int[][] rows = {{11, 14}, {24, 44}, {11, 21}};
        for (int i = 0; i < 3; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            SearchApiStandIn.stop();
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt((i + 1) % 3).select();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(lists[i]);
            View retry = activity.findViewById(R.id.retry_view);
            // With no network no request is sent.
            assertEquals(View.VISIBLE, retry.getVisibility());
            assertEquals(activity.getString(R.string.common_no_internet),
                    ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

            // The network is back but the server is down: the request fails.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            touch(retry);
            assertEquals(View.GONE, retry.getVisibility());
            AppRun.waitFor("retry view after a failed request", () -> retry.getVisibility() == View.VISIBLE);

            SearchApiStandIn.start();
            touch(retry);
            AppRun.waitFor("first page", () -> list.getAdapter() != null);
            assertEquals(View.GONE, retry.getVisibility());
            assertEquals(rows[i][0], list.getAdapter().getItemCount());
            int nextRows = rows[i][1];

            // A failed next page: the retry view shows above the filled list, and a touch on it loads that page.
            SearchApiStandIn.stop();
            scrollToEnd(list);
            AppRun.waitFor("retry view after a failed next page", () -> retry.getVisibility() == View.VISIBLE);
            SearchApiStandIn.start();
            touch(retry);
            assertEquals(View.GONE, retry.getVisibility());
            AppRun.waitFor("next page", () -> list.getAdapter().getItemCount() == nextRows);
        }
    }

    @Test
    public void aPageThatFailsWhileTheTabIsHiddenLoadsOnTheNextScrollAndAViewMadeAgainKeepsTheList() throws Exception {
        FragmentManager fragments = activity.getFragmentManager();
        int[] lists = {R.id.tab_news_recycler_view, R.id.tab_images_recycler_view, R.id.tab_videos_recycler_view};
        int[] progressBars = {R.id.tab_news_progress, R.id.tab_images_progress, R.id.tab_videos_progress};
        int[] rows = {21, 14, 44};
        for (int i = 0; i < 3; i++) {
            RecyclerView list = open(i, lists[i]);
            Fragment tab = fragments.findFragmentById(R.id.tab_content);
            // The scroll sends the request, and the tab is hidden before its failure arrives.
            SearchApiStandIn.stop();
            list.scrollBy(0, 100000);
            fragments.beginTransaction().hide(tab).commitNow();
            View progress = activity.findViewById(progressBars[i]);
            AppRun.waitFor("failure while hidden", () -> progress.getVisibility() == View.GONE);
            SearchApiStandIn.start();
            fragments.beginTransaction().show(tab).commitNow();
            int nextRows = rows[i];
            AppRun.waitFor("next page on a scroll", () -> {
                list.scrollBy(0, -1);
                list.scrollBy(0, 1);
                return list.getAdapter().getItemCount() == nextRows;
            });
            assertEquals(View.GONE, activity.findViewById(R.id.retry_view).getVisibility());

            // A view made again for the same instance shows the list loaded so far.
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
            RecyclerView again = activity.findViewById(lists[i]);
            assertSame(list.getAdapter(), again.getAdapter());
            assertEquals(View.VISIBLE, row(again, nextRows - 1).getVisibility());
        }
    }
}
