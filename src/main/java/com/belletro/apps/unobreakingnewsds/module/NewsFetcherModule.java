package com.belletro.apps.unobreakingnewsds.module;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.model.News;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This module fetches news
 * from Google Search API
 */
public class NewsFetcherModule {
    private static final String TAG = "BNDS_FETCH_NEWS";
    private static final String NEWSSEARCH_API_URL = "https://www.googleapis.com/customsearch/v1?";

    // Helpers
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM d");
    private static final SimpleDateFormat mHourFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dayFormat2 = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Patterns are tried in list order and the first that parses wins. parse(String) accepts a
     * matching prefix, so the timed patterns come before the day-only ones. Placed first, a
     * day-only pattern would read a full timestamp as midnight. The zoned patterns come first, so
     * a zone offset or a 'Z' (UTC) is read as such and not dropped by a zone-less prefix match.
     */
    private static final List<SimpleDateFormat> knownPatterns = new ArrayList<>();
    static {
        knownPatterns.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));
        knownPatterns.add(fullFormat);
        fullFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        knownPatterns.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        knownPatterns.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ss'Z'"));
        knownPatterns.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
        knownPatterns.add(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss"));
        knownPatterns.add(dayFormat);
        knownPatterns.add(dayFormat2);
    }

    /**
     * Interface for the news request and event handler functions
     */
    public interface NewsRequestListener {
        Context getContext();
        void success(List<News> news, String startOffset);
        void error(String errorMessage);
    }

    /**
     * Fetches news (AsyncTask)
     * @param query -- search query
     * @param listener -- request listener
     */
    public static void fetchNews(String query, String key, String SEKey, String startOffset, NewsRequestListener listener) {
        // Checks if we got any query or api
        if(query == null || key == null) {
            // A null query or key starts no task, so neither callback ever fires. A null SEKey is
            // passed through unchecked.
            Log.e(TAG, "Query or API key are null");
            return;
        }

        // Checks if we have an offset
        if(startOffset == null) new GetNewsTask(listener).execute(query, key, SEKey);
        else new GetNewsTask(listener).execute(query, key, SEKey, startOffset);
    }

    /**
     * Async Task
     * Fetches news
     */
    private static class GetNewsTask extends AsyncTask<String, Void, Boolean> {
        // Result object and error message
        private List<News> mNews = new ArrayList<>();
        private String mError;

        // Parameters
        private String search;
        private String apiKey;
        private String seKey;
        private String result;
        private String startOffset;

        // Listener
        private NewsRequestListener listener;

        // Default constructor
        private GetNewsTask(NewsRequestListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... items) {
            Log.d(TAG, "Start fetching news!");

            // Arguments are positional: query, key, search engine key, and an optional fourth
            // offset. Any other count fails the task.
            if(items == null || ((items.length != 3) && (items.length != 4))) return false;

            // Gets parameter strings
            this.search = items[0];
            this.apiKey = items[1];
            this.seKey = items[2];
            if(items.length == 4) this.startOffset = items[3];

            // Starts building query
            List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<>();
            params.add(new AbstractMap.SimpleEntry<>("key", apiKey));
            params.add(new AbstractMap.SimpleEntry<>("cx", seKey));
            params.add(new AbstractMap.SimpleEntry<>("safe", "off"));
            params.add(new AbstractMap.SimpleEntry<>("sort", "date"));
            // The API returns at most 10 results per request.
            params.add(new AbstractMap.SimpleEntry<>("num", "10"));
            params.add(new AbstractMap.SimpleEntry<>("q", search));

            // Checks if we have to fetch as page offset
            if(this.startOffset != null) {
                // The Custom Search start parameter is 1-based, so an offset of 0 sends start=1. A
                // negative offset omits start, which fetches the first page.
                int page = Integer.parseInt(this.startOffset);
                if(page >= 0) {
                    params.add(new AbstractMap.SimpleEntry<>("start", (page+1) + ""));
                }
            }

            // Build query
            String query;
            try {
                query = NetworkHelper.getHttpQuery(params);
            } catch(UnsupportedEncodingException uee) {
                Log.e(TAG, "Unsupported encoding: " + uee.getMessage());
                return false;
            }

            String searchUrl = (NEWSSEARCH_API_URL + query);

            // Makes the query
            Map<String, String> headers = new HashMap<>();
            NetworkHelper.HttpServerResponse response = NetworkHelper.performHttpsGet(searchUrl, headers);

            // Checks response status
            if(listener != null && response.getStatus() == NetworkHelper.HttpStatus.OK) {
                // Getting JSON objects
                Log.d(TAG, "News fetch OK");
                // Reached only with a non-null listener, which the item loop needs for its default
                // texts. With a null listener an OK response falls through to the error branches.
                result = response.getResponse();
                JsonObject ResultObject = new JsonParser().parse(result).getAsJsonObject();

                // Getting news items only
                JsonArray list;
                try {
                    list = ResultObject.getAsJsonArray("items");
                    Log.i(TAG, "Next page: " + startOffset);
                } catch(Exception e) {
                    Log.e(TAG, "Can't fetch news items: " + e.getMessage());
                    return false;
                }
                // No "items" member when the search has no results
                if(list == null) {
                    Log.e(TAG, "Can't fetch news items: no items");
                    return false;
                }
                // The offset handed back is this page's item count. For example, 10 items give
                // "10", which the next call sends as start=11.
                this.startOffset = list.size() + "";

                // Iterates list of items
                for(JsonElement element : list) {
                    // A failing item, such as one with no "link", is logged and skipped. The rest
                    // are kept and the task still succeeds, possibly with an empty list.
                    try {
                        // Search metas data for deep info
                        String title = resolveTitle(element, listener.getContext().getString(R.string.news_search));
                        String description = resolveDescription(element, listener.getContext().getString(R.string.news_search));
                        String image_url = resolveImage(element);
                        String date = resolveDate(element);
                        String link = element.getAsJsonObject().get("link").getAsString();

                        // Try to parse label
                        JsonObject obj = element.getAsJsonObject();
                        JsonArray labels = obj.getAsJsonArray("labels");
                        // The first label's name overrides every description found above, metatag
                        // ones included.
                        if(labels != null && labels.size() > 0) description = labels.get(0).getAsJsonObject().get("name").getAsString();

                        News item = new News();
                        item.setTitle(title);
                        item.setDescription(description);
                        item.setPictureURL(image_url);
                        item.setDate(date);
                        item.setNewsURL(link);
                        mNews.add(item);

                    } catch (Exception e) {
                        Log.e(TAG, "Can't parse: " + e.getMessage());
                    }
                }

                Log.i(TAG, response.getResponse());
                return true;

            } else if (response.getStatus() == NetworkHelper.HttpStatus.UNAUTHORIZED) {
                Log.w(TAG, "News fetch error: unauthorized user / invalid key");
                return false;
            } else {
                Log.e(TAG, "News fetch error");
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. With no listener or no context the results are dropped and
            // neither callback fires.
            if(listener != null && listener.getContext() != null) {
                // Checks if we can send back results
                if (success) listener.success(mNews, startOffset);

                // Otherwise it throws an error
                else {
                    Log.e(TAG, "Error loading news (no success)");
                    // Falls back to the generic no-internet text when no specific error message is
                    // set.
                    listener.error(mError == null ? listener.getContext().getString(R.string.common_no_internet) : mError);
                }
            } else {
                Log.e(TAG, "Error loading news (listener null)");
            }
        }

        @Override
        protected void onCancelled () {
            Log.d(TAG, "Cancelled");
        }
    }

    /**
     * Resolves news title from JSON object
     * @param element -- element to check
     * @param defaultTitle -- default title if none is found
     * @return -- resolved title
     */
    private static String resolveTitle(JsonElement element, String defaultTitle) {
        // defaultTitle is used only when reading "title" throws. A non-empty metatag title
        // replaces either one.
        String title;

        // Try to get title
        try {
            title = NetworkHelper.getJsonValue(element, "title");
        } catch(Exception e) {
            title = defaultTitle;
        }

        // Also check metatags: prefer ":title" keys, then ".title", then plain "title"
        String betterTitle = null;
        try {
            // Metatags
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("metatags");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got title
                    if (key.contains(":title") && entry.getValue().isJsonPrimitive()) {
                        betterTitle = entry.getValue().getAsString();
                    }
                    if (key.contains(".title") && entry.getValue().isJsonPrimitive() && betterTitle == null) {
                        betterTitle = entry.getValue().getAsString();
                    }
                    if (key.equals("title") && entry.getValue().isJsonPrimitive() && betterTitle == null) {
                        betterTitle = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        // If we got a better title (metatag), use that
        if(betterTitle != null && betterTitle.length() > 0) title = betterTitle;
        return title;
    }

    /**
     * Resolves news descriptions from JSON object
     * @param element -- element to check
     * @param defaultDescription -- default description if none is found
     * @return -- resolved description
     */
    private static String resolveDescription(JsonElement element, String defaultDescription) {
        // defaultDescription is used only when reading "snippet" throws. A non-empty metatag
        // description replaces either one.
        String description;

        // Try to get description
        try {
            description = NetworkHelper.getJsonValue(element, "snippet");
        } catch(Exception e) {
            description = defaultDescription;
        }

        // Also check metatags: prefer ":description" keys, then ".description", then plain "description"
        String betterDescription = null;
        try {
            // Metatags
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("metatags");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got description
                    if (key.contains(":description") && entry.getValue().isJsonPrimitive()) {
                        betterDescription = entry.getValue().getAsString();
                    }
                    if (key.contains(".description") && entry.getValue().isJsonPrimitive() && betterDescription == null) {
                        betterDescription = entry.getValue().getAsString();
                    }
                    if (key.equals("description") && entry.getValue().isJsonPrimitive() && betterDescription == null) {
                        betterDescription = entry.getValue().getAsString();
                    }

                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        // If we got a better description (metatag), use that
        if(betterDescription != null && betterDescription.length() > 0) description = betterDescription;
        return description;
    }

    /**
     * Resolves news date from JSON object
     * @param element -- element to check
     * @return -- resolved date
     */
    private static String resolveDate(JsonElement element) {
        // Used when no date is found: today as yyyy/MM/dd. It parses to midnight today, so it is
        // shown as the day, not as 00:00.
        String date = dayFormat2.format(new Date());
        String betterDate = null;
        String formatted;
        try {
            // Metatags
            JsonObject pageMap = element.getAsJsonObject().getAsJsonObject("pagemap");
            JsonArray array = pageMap.getAsJsonArray("metatags");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got date
                    if (key.contains(":date") && entry.getValue().isJsonPrimitive()) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.contains(".date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("dat") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    // A displaydate longer than 4 characters is returned at once, as is, skipping
                    // the later lookups and the formatting. Shorter values are ignored.
                    if (key.equals("displaydate") && entry.getValue().isJsonPrimitive()) {
                        String returnDate = entry.getValue().getAsString();
                        if(returnDate.length() > 4) return returnDate;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        // Also search in article elements
        try {
            // Looked up in the pagemap, like the metatags. A ":date" key here overwrites any
            // metatag date. The other keys only fill an empty slot.
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("article");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got date
                    if (key.contains(":date") && entry.getValue().isJsonPrimitive()) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.contains(".date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("datepublished") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Also search in newsarticle elements
        try {
            // Same rules as the article lookup, so a ":date" key here overwrites both earlier
            // sources.
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("newsarticle");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got date
                    if (key.contains(":date") && entry.getValue().isJsonPrimitive()) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.contains(".date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("date") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                    if (key.equals("datepublished") && entry.getValue().isJsonPrimitive() && betterDate == null) {
                        betterDate = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // If we got a better date (metatag), use that
        if(betterDate != null && betterDate.length() > 0) date = betterDate;

        // Parses date: hour for today, day otherwise
        Date dateObj = null;
        // A date that falls today shows as HH:mm, e.g. 14:05. Midnight, as a day-only value parses
        // to, shows as yyyy/MM/dd instead. So does any other day.
        for(SimpleDateFormat pattern : knownPatterns) {
            try {
                dateObj = pattern.parse(date);
                if(DateUtils.isToday(dateObj.getTime())) {
                    formatted = mHourFormat.format(dateObj);
                    if(formatted.equals("00:00")) formatted = dayFormat2.format(dateObj);
                } else {
                    formatted = dayFormat2.format(dateObj);
                }
                return formatted;
            } catch (ParseException e) {
            }
        }

        // Otherwise just set what's fetched
        formatted = date;
        return formatted;
    }

    /**
     * Resolves news image from JSON object
     * @param element -- element to check
     * @return -- resolved image, or null if none is found
     */
    private static String resolveImage(JsonElement element) {
        // Stays null when no source yields an image.
        String image_url = null;

        // Checks metatags, then cse_image, then newsarticle
        try {
            // Metatags
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("metatags");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got image
                    if (key.equals("image") && entry.getValue().isJsonPrimitive() && image_url == null) {
                        image_url = entry.getValue().getAsString();
                    }
                    if (key.contains(".image") && entry.getValue().isJsonPrimitive() && image_url == null) {
                        image_url = entry.getValue().getAsString();
                    }
                    if (key.contains(":image") && entry.getValue().isJsonPrimitive()) {
                        image_url = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        // Also search for cse_image
        try {
            // cse_image and newsarticle are fallbacks, used only when the metatags gave no image.
            // Each source has its own try, so a missing array only skips that source.
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("cse_image");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got image
                    if (key.equals("src") && entry.getValue().isJsonPrimitive() && image_url == null) {
                        image_url = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        // Also search in newsarticle elements
        try {
            JsonArray array = element.getAsJsonObject().getAsJsonObject("pagemap").getAsJsonArray("newsarticle");
            if (array != null && array.size() > 0) {
                JsonElement el = array.get(0);
                JsonObject metas = el.getAsJsonObject();

                // iterate map
                for(Map.Entry<String, JsonElement> entry : metas.entrySet()) {
                    String key = entry.getKey();

                    // Checks if we got image
                    if (key.equals("image") && entry.getValue().isJsonPrimitive() && image_url == null) {
                        image_url = entry.getValue().getAsString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot parse json object: " + e.getMessage());
        }

        return image_url;
    }

}
