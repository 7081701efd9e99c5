/*
 * Robolectric tests of MainActivity, run against the search responses that AppRun.start serves.
 * They check the tab count, tab switching and what a tap on the first news or video card opens.
 * Each test builds a fresh activity, which starts on the news tab. The tap tests wait for results
 * on real threads through AppRun.waitFor and read the started intent from the activity's shadow,
 * without launching anything.
 */
package com.belletro.apps.unobreakingnewsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.belletro.apps.unobreakingnewsds.frags.ImagesTabFragment;
import com.belletro.apps.unobreakingnewsds.frags.NewsTabFragment;
import com.belletro.apps.unobreakingnewsds.frags.VideosTabFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsThreeTabsEachWithItsFragment() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        Class<?>[] fragments = {NewsTabFragment.class, ImagesTabFragment.class, VideosTabFragment.class};
        int[] titles = {R.string.tab_news, R.string.tab_images, R.string.tab_videos};
        // Selecting tab 0 first only reselects it, which does nothing, so the first pass checks
        // the news fragment shown at startup. The final 0 checks a new instance created after
        // leaving the tab.
        for (int i : new int[] {0, 1, 2, 0}) {
            tabs.getTabAt(i).select();
            // The fragment replacement is committed asynchronously, so the looper must run before
            // findFragmentById sees the new fragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.tab_content);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void newsCardTapOpensTheArticle() throws Exception {
        RecyclerView list = activity.findViewById(R.id.tab_news_recycler_view);
        // No tab selection is needed here, because the news tab is shown at startup.
        AppRun.waitFor("news cards", () -> list.getChildCount() > 0);
        // The click goes to the card container, because that is the view the adapter gives the
        // listener.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // This is the link of the first news result the served responses contain.
        assertEquals("https://news.example.org/boats-open", opened.getDataString());
    }

    @Test
    public void videoCardTapOpensTheWatchPage() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Index 2 is the videos tab, the third one MainActivity adds.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.tab_videos_recycler_view);
        AppRun.waitFor("video cards", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch?v=rf001", opened.getDataString());
    }
}
