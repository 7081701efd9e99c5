/*
 * Runs the app end to end under Robolectric with native graphics, after AppRun.start. For each tab
 * it selects the tab, waits for its list's adapter, then prints and saves the screen. It then
 * scrolls to the last row so that the next page loads, waits for the row count to grow and records
 * the screen again. Output goes to standard out and to PNG files under target/screens. The only
 * checks are the timeouts inside AppRun.waitFor.
 */
package com.belletro.apps.unobreakingnewsds;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens MainActivity under Robolectric, with the search API stand-in, and goes
 * through its tabs as a user would: each tab's first page, then a scroll to the end of its list.
 * It prints what each screen shows and saves a picture of it in target/screens. Run it with the
 * README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppRun.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // These are indexed by tab position, so their order must match the order in which
        // MainActivity adds its tabs.
        int[] lists = {R.id.tab_news_recycler_view, R.id.tab_images_recycler_view, R.id.tab_videos_recycler_view};
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            // Runs the fragment replacement that the selection posted, so the tab's list exists
            // before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(lists[tab]);
            String name = tabs.getTabAt(tab).getText().toString();
            // The fetch runs on another thread, so this polls for the adapter while AppRun.waitFor
            // keeps the main looper moving.
            AppRun.waitFor(name + " cards", () -> list.getAdapter() != null);
            show(activity, name + ", first page", list);
            int loaded = list.getAdapter().getItemCount();
            // Bringing the last loaded row on screen is what triggers the request for the next
            // page.
            list.scrollToPosition(loaded - 1);
            AppRun.waitFor(name + " next page", () -> list.getAdapter().getItemCount() > loaded);
            // Moves to the first appended row, so the second picture shows the new content.
            list.scrollToPosition(loaded);
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, name + ", after scrolling to the end", list);
        }
    }

    private static void show(MainActivity activity, String title, RecyclerView list) throws Exception {
        System.out.println("== " + title + ": " + list.getAdapter().getItemCount() + " rows");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  [" + list.getChildAdapterPosition(row) + "] " + texts(row));
        }
        View screen = activity.getWindow().getDecorView();
        // Draws the whole window, tabs included, at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Each run of non-word characters becomes one dash, so "News, first page" becomes
        // "News-first-page.png".
        File file = new File("target/screens/" + title.replaceAll("\\W+", "-") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Only visible, non-empty TextViews count, each followed by " | ". Any other leaf view
            // adds nothing.
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text + " | " : "";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited depth first, in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
