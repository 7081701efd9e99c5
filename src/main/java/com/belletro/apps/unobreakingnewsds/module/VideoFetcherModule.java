/*
 * Searches the YouTube Data API for videos that match a query, one page at a time, and reports the
 * results to a caller-supplied listener. fetchVideos checks its arguments and starts a
 * GetVideosTask with two or three string parameters. On a background thread, doInBackground builds
 * the query string, performs the HTTPS GET through NetworkHelper, turns the JSON items into Video
 * objects and records the token for the following page. onPostExecute then runs on the main thread
 * and calls either success with the videos and that token, or error with a message.
 */
package com.belletro.apps.unobreakingnewsds.module;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.model.Video;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFetcherModule {


    private static final String TAG = "BNDS_FETCH_VIDEOS";
    private static final String YOUTUBE_API_URL = "https://www.googleapis.com/youtube/v3/search?";

    /**
     * A null nextToken fetches the first page. Passing the token from an earlier success() call
     * fetches the page after it. If the query or key is null, it only logs, and the listener is
     * never called.
     */
    public static void fetchVideos(String query, String apiKey, String nextToken, VideosRequestListener listener) {
        if (query != null && apiKey != null) {
            if (nextToken == null) {
                new GetVideosTask(listener).execute(query, apiKey);
            }
            else {
                new GetVideosTask(listener).execute(query, apiKey, nextToken);
            }
        }
        else {
            Log.e(TAG, "Query or API key are null");
        }
    }


    /**
     * Each instance can be executed only once, as with any AsyncTask. Its fields are filled in
     * doInBackground and read afterwards by onPostExecute, which AsyncTask runs only after the
     * background work has returned.
     */
    private static class GetVideosTask extends AsyncTask<String, Void, Boolean> {
        private String apiKey;
        private String search;
        private String result;
        private String nextToken;
        private String mError;
        private List<Video> mVideos;
        private VideosRequestListener listener;

        private GetVideosTask(VideosRequestListener listener) {
            mVideos = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "Start fetching videos!");

            // Accepts only the two argument shapes that fetchVideos passes. Returning false makes
            // onPostExecute report the fallback no-internet message.
            if (params == null || (params.length != 2 && params.length != 3)) {
                return false;
            }

            search = params[0];
            apiKey = params[1];
            if (params.length == 3) {
                nextToken = params[2];
            }

            // maxResults caps each page at twenty videos, and order=date lists the newest first.
            // pageToken is added only when continuing an earlier listing.
            List<AbstractMap.SimpleEntry<String, String>> entries = new ArrayList<>();
            entries.add(new AbstractMap.SimpleEntry<>("key", apiKey));
            entries.add(new AbstractMap.SimpleEntry<>("part", "snippet"));
            entries.add(new AbstractMap.SimpleEntry<>("order", "date"));
            entries.add(new AbstractMap.SimpleEntry<>("maxResults", "20"));
            entries.add(new AbstractMap.SimpleEntry<>("safeSearch", "none"));
            entries.add(new AbstractMap.SimpleEntry<>("type", "video"));
            entries.add(new AbstractMap.SimpleEntry<>("q", search));
            if (nextToken != null) {
                entries.add(new AbstractMap.SimpleEntry<>("pageToken", nextToken));
            }

            String query;
            try {
                // getHttpQuery declares UnsupportedEncodingException, so the values are encoded
                // into the query string there.
                query = NetworkHelper.getHttpQuery(entries);
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG, "Unsupported encoding: " + uee.getMessage());
                return false;
            }

            String url = YOUTUBE_API_URL + query;
            // The header map stays empty because the API key travels in the query string.
            Map<String, String> headers = new HashMap<>();

            NetworkHelper.HttpServerResponse response = NetworkHelper.performHttpsGet(url, headers);
            if (response.getStatus() == NetworkHelper.HttpStatus.OK) {
                Log.d(TAG, "Video fetch OK");
                result = response.getResponse();

                JsonObject resultObject = new JsonParser().parse(result).getAsJsonObject();
                JsonArray array;

                try {
                    array = resultObject.getAsJsonArray("items");
                    // This overwrites the requested token with the one for the following page, and
                    // it is what success() passes on. The last page has none, which gives null.
                    nextToken = resultObject.has("nextPageToken") ? resultObject.get("nextPageToken").getAsString() : null;
                    Log.i(TAG, "Next page: " + nextToken);
                } catch (Exception e) {
                    Log.e(TAG, "Can't fetch video items: " + e.getMessage());
                    return false;
                }

                // Each item is parsed inside its own try. A malformed entry is logged and skipped
                // while the others are kept, so twenty items with one lacking a snippet give
                // nineteen videos.
                for (JsonElement item : array) {
                    try {
                        JsonElement id = item.getAsJsonObject().get("id");
                        JsonElement el = item.getAsJsonObject().get("snippet");
                        String title = NetworkHelper.getJsonValue(el, "title");
                        String description = NetworkHelper.getJsonValue(el, "description");
                        String date = NetworkHelper.getJsonValue(el, "publishedAt");
                        JsonObject thumbs = el.getAsJsonObject().getAsJsonObject("thumbnails");
                        JsonObject high;
                        // Prefer the high resolution thumbnail, fall back to the default one
                        try {
                            high = thumbs.get("high").getAsJsonObject();
                        }
                        catch (Exception e) {
                            high = thumbs.get("default").getAsJsonObject();
                        }

                        String thumbnail_url = NetworkHelper.getJsonValue(high, "url");
                        Video v = new Video();
                        v.setTitle(title);
                        v.setDescription(description);
                        v.setDate(date);
                        v.setPictureURL(thumbnail_url);
                        // An item whose id has no videoId throws here and is dropped by the catch
                        // below.
                        v.setVideoId(id.getAsJsonObject().get("videoId").getAsString());
                        mVideos.add(v);
                    } catch (Exception e) {
                        Log.e(TAG, "Can't parse: " + e.getMessage());
                    }
                }

                Log.i(TAG, response.getResponse());
                return true;
            }
            else if (response.getStatus() == NetworkHelper.HttpStatus.UNAUTHORIZED) {
                Log.w(TAG, "Video fetch error: unauthorized user / invalid key");
            }
            else {
                Log.e(TAG, "Video fetch error");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null context skips both callbacks, since the error path needs the context to look
            // up its fallback string.
            if (listener != null && listener.getContext() != null) {
                if (success) {
                    listener.success(mVideos, nextToken);
                } else {
                    Log.e(TAG, "Error loading videos (no success)");
                    // With no stored message, the user sees the localized no-internet string,
                    // whatever the actual failure was.
                    listener.error(mError == null ? listener.getContext().getString(R.string.common_no_internet) : mError);
                }
            }
            else {
                Log.e(TAG, "Error loading videos (listener null)");
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation, so the listener
         * receives no callback.
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "Cancelled");
        }
    }

    /**
     * Callbacks arrive on the main thread. The token passed to success is null on the last page.
     */
    public interface VideosRequestListener {
        void success(List<Video> videos, String token);
        void error(String error);
        Context getContext();
    }
}
