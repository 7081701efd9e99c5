package com.belletro.apps.unobreakingnewsds.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belletro.apps.unobreakingnewsds.AppRun;
import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.model.News;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How NewsFetcherModule reads a Custom Search page from the stand-in: title, description, date
 * and picture resolution from the pagemap, skipped items, and the end of the results.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFetcherModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<News> news;
    private String offset;
    private String error;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
    }

    private void fetch(String startOffset) throws Exception {
        NewsFetcherModule.fetchNews(context.getString(R.string.youtube_search),
                context.getString(R.string.cs_api_key), context.getString(R.string.cs_news_search_engine),
                startOffset, new NewsFetcherModule.NewsRequestListener() {
                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    public void success(List<News> result, String startOffset) {
                        news = result;
                        offset = startOffset;
                    }

                    @Override
                    public void error(String message) {
                        error = message;
                    }
                });
        AppRun.waitFor("news", () -> news != null || error != null);
    }

    @Test
    public void resolvesEachNewsFromItsPagemapAndSkipsItemsWithoutLink() throws Exception {
        fetch("0");
        // The count of results on the page, the item without a link included.
        assertEquals("10", offset);
        assertEquals(9, news.size());
        Map<String, News> byLink = new HashMap<>();
        for (News item : news) byLink.put(item.getNewsURL(), item);
        assertNull(byLink.get("https://news.example.org/no-link"));

        // og: metatags win over the result's own title and snippet; a timestamp of today shows
        // its time.
        News boats = byLink.get("https://news.example.org/boats-open");
        assertEquals("River festival opens with a boat parade", boats.getTitle());
        assertEquals("Hundreds watched the boats open the river festival.", boats.getDescription());
        assertTrue(boats.getDate().matches("\\d\\d:\\d\\d"));
        assertEquals("https://localhost/pictures/boats-open.png", boats.getPictureURL());

        // A plain "title" metatag, a displaydate kept as it is, the picture from cse_image.
        News market = byLink.get("https://news.example.org/night-market");
        assertEquals("Night market", market.getTitle());
        assertEquals("Stalls line the quay for the river festival...", market.getDescription());
        assertEquals(AppRun.utc("MMM d, yyyy", 90), market.getDate());
        assertEquals("https://localhost/pictures/night-market.png", market.getPictureURL());

        // The newsarticle's day, shown as yyyy/MM/dd; cse_image comes before newsarticle's image.
        News swim = byLink.get("https://news.example.org/swim");
        assertEquals(AppRun.utc("yyyy/MM/dd", 2000), swim.getDate());
        assertEquals("https://localhost/pictures/swim.png", swim.getPictureURL());

        // The first label replaces every description; a "date" metatag.
        News guide = byLink.get("https://news.example.org/guide");
        assertEquals("Festival guide", guide.getDescription());
        assertEquals(AppRun.utc("yyyy/MM/dd", 4000), guide.getDate());
        assertNull(guide.getPictureURL());

        // A zone offset counts: 23:30 at -05:00 is the next day in UTC.
        assertEquals("2020/01/02", byLink.get("https://news.example.org/story-02").getDate());

        // No title at all: the default; a ":image" metatag.
        News music = byLink.get("https://news.example.org/music");
        assertEquals(context.getString(R.string.news_search), music.getTitle());
        assertEquals("https://localhost/pictures/music.png", music.getPictureURL());
    }

    @Test
    public void failsOncePastTheLastResult() throws Exception {
        // 22 results: start=23 has no items member.
        fetch("22");
        assertNull(news);
        assertEquals(context.getString(R.string.common_no_internet), error);
    }
}
