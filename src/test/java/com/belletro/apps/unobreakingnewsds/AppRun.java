package com.belletro.apps.unobreakingnewsds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import searchapi.SearchApiStandIn;

/**
 * Runs the app as the start command does: the search API stand-in up and the app's clock at
 * the real time, so that "today" is today. Requests run on real threads, so waitFor lets the main
 * looper and its animations go on until the condition holds.
 */
public final class AppRun {

    private AppRun() {
    }

    public static void start() throws Exception {
        SearchApiStandIn.start();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The time minutesAgo, in the pattern, as the stand-in writes its dates (UTC). */
    public static String utc(String pattern, int minutesAgo) {
        return time(pattern, minutesAgo, TimeZone.getTimeZone("UTC"));
    }

    /** The time minutesAgo, in the pattern, as the app shows it (the default zone). */
    public static String local(String pattern, int minutesAgo) {
        return time(pattern, minutesAgo, TimeZone.getDefault());
    }

    private static String time(String pattern, int minutesAgo, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }
}
