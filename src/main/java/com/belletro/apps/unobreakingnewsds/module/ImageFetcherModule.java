/*
 * Runs an image search against the Google Custom Search endpoint off the main thread and hands the
 * results to a caller-supplied listener. fetchImages validates its inputs and starts a
 * GetImagesTask with three or four string arguments. doInBackground builds the query, performs the
 * HTTPS GET and turns each entry of the JSON "items" array into an Image in the task's fields.
 * onPostExecute then reads those fields on the main thread and calls success or error, which
 * AsyncTask orders after doInBackground.
 */
package com.belletro.apps.unobreakingnewsds.module;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belletro.apps.unobreakingnewsds.R;
import com.belletro.apps.unobreakingnewsds.helps.NetworkHelper;
import com.belletro.apps.unobreakingnewsds.model.Image;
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

/**
 * This module fetches images
 * from Google Search API
 */
public class ImageFetcherModule {
    private static final String TAG = "BNDS_FETCH_IMAGES";
    /**
     * The base URL already ends with "?", so the encoded query string is appended to it directly.
     */
    private static final String IMAGESEARCH_API_URL = "https://www.googleapis.com/customsearch/v1?";

    /**
     * Interface for the images request and event handler functions
     */
    public interface ImagesRequestListener {
        /**
         * A null context makes onPostExecute skip both callbacks. The context also supplies the
         * fallback error text.
         */
        Context getContext();
        /**
         * The startOffset passed back is the number of items on the fetched page, not a page
         * index.
         */
        void success(List<Image> news, String startOffset);
        void error(String errorMessage);
    }

    /**
     * Fetches images (AsyncTask)
     * @param query -- search query
     * @param listener -- request listener
     */
    public static void fetchImages(String query, String key, String SEKey, String startOffset, ImagesRequestListener listener) {
        // Checks if we got any query or api
        if(query == null || key == null) {
            // On this path no task starts and the listener is never called back.
            Log.e(TAG, "Query or API key are null");
            return;
        }

        // Checks if we have an offset
        if(startOffset == null) new GetImagesTask(listener).execute(query, key, SEKey);
        else new GetImagesTask(listener).execute(query, key, SEKey, startOffset);
    }

    /**
     * Async Task
     * Fetches images
     */
    private static class GetImagesTask extends AsyncTask<String, Void, Boolean> {
        // Result object and error message
        private List<Image> mImages = new ArrayList<>();
        private String mError;

        // Parameters
        private String search;
        private String apiKey;
        private String seKey;
        private String result;
        /**
         * Holds the caller's offset while the URL is built, then is overwritten with the count of
         * returned items for the success callback.
         */
        private String startOffset;

        // Listener
        private ImagesRequestListener listener;

        // Default constructor
        private GetImagesTask(ImagesRequestListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... items) {
            Log.d(TAG, "Start fetching images!");

            // Any other argument count makes doInBackground return false, and onPostExecute
            // reports it as an error.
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
            params.add(new AbstractMap.SimpleEntry<>("searchType", "image"));
            params.add(new AbstractMap.SimpleEntry<>("safe", "off"));
            params.add(new AbstractMap.SimpleEntry<>("sort", "date"));
            params.add(new AbstractMap.SimpleEntry<>("num", "10"));
            params.add(new AbstractMap.SimpleEntry<>("q", search));

            // Checks if we have to fetch as page offset
            if(this.startOffset != null) {
                // The API's start parameter is 1-based, so an offset of "10" becomes start=11. A
                // negative offset sends no start at all, which yields the first page.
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

            // The key and engine id travel in the URL, so the headers map below stays empty.
            String searchUrl = (IMAGESEARCH_API_URL + query);

            // Makes the query
            Map<String, String> headers = new HashMap<>();
            NetworkHelper.HttpServerResponse response = NetworkHelper.performHttpsGet(searchUrl, headers);

            // Checks response status
            if (response.getStatus() == NetworkHelper.HttpStatus.OK) {
                // Getting JSON objects
                Log.d(TAG, "Image fetch OK");
                result = response.getResponse();
                JsonObject ResultObject = new JsonParser().parse(result).getAsJsonObject();

                // Getting image items only
                JsonArray list;
                try {
                    // Gson throws here when "items" exists but is not an array, so the fetch
                    // fails. A missing member returns null instead and is handled below.
                    list = ResultObject.getAsJsonArray("items");
                    Log.i(TAG, "Next page: " + startOffset);
                } catch(Exception e) {
                    Log.e(TAG, "Can't fetch image items: " + e.getMessage());
                    return false;
                }
                // No "items" member when the search has no results
                if(list == null) {
                    Log.e(TAG, "Can't fetch image items: no items");
                    return false;
                }
                // Example: a page of 10 items stores "10", which a caller passing it back turns
                // into start=11.
                this.startOffset = list.size() + "";

                // Iterates list of items
                for(JsonElement element : list) {
                    // Each item is parsed in its own try, so a malformed entry is logged and
                    // skipped while the rest are kept.
                    try {
                        // Gets info from object
                        String title = NetworkHelper.getJsonValue(element, "title");
                        // The formatted URL is the default description. A label found below
                        // replaces it.
                        String description = NetworkHelper.getJsonValue(element, "formattedUrl");
                        String image_url = NetworkHelper.getJsonValue(element, "link");

                        // Try to parse label
                        JsonObject obj = element.getAsJsonObject();
                        JsonArray labels = obj.getAsJsonArray("labels");
                        // Only the first label's name is used.
                        if(labels != null && labels.size() > 0) description = labels.get(0).getAsJsonObject().get("name").getAsString();

                        Image item = new Image();
                        item.setTitle(title);
                        item.setDescription(description);
                        item.setPictureURL(image_url);
                        mImages.add(item);

                    } catch (Exception e) {
                        Log.e(TAG, "Can't parse: " + e.getMessage());
                    }
                }

                Log.i(TAG, response.getResponse());
                // Success is reported even if every item failed to parse, which leaves mImages
                // empty.
                return true;

            } else if (response.getStatus() == NetworkHelper.HttpStatus.UNAUTHORIZED) {
                Log.w(TAG, "Image fetch error: unauthorized user / invalid key");
                return false;
            } else {
                Log.e(TAG, "Image fetch error");
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Results are dropped, only logged, when the listener or its context is gone.
            if(listener != null && listener.getContext() != null) {
                // Checks if we can send back results
                if (success) listener.success(mImages, startOffset);

                    // Otherwise it throws an error
                else {
                    Log.e(TAG, "Error loading images (no success)");
                    // With mError null, the error shown falls back to the app's no-internet
                    // string.
                    listener.error(mError == null ? listener.getContext().getString(R.string.common_no_internet) : mError);
                }
            } else {
                Log.e(TAG, "Error loading images (listener null)");
            }
        }

        @Override
        protected void onCancelled() {
            // After cancellation AsyncTask calls this instead of onPostExecute, so the listener
            // hears nothing.
            Log.d(TAG, "Cancelled");
        }
    }
}
