/*
 * Tests AnimationHelper's fade, reveal and hide, scale, crossfade and activity-start helpers under
 * Robolectric, on a view attached to a freshly set-up activity. After each animation call, the
 * test advances the main looper's clock with runFor so the animation can finish. It then checks
 * visibility, alpha or scale, and the running count of the shared callback. Because callbacks
 * accumulates within a test, each count assertion expects the total so far, not a per-call value.
 */
package com.belletro.apps.unobreakingnewsds.helps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationHelperTest {
    private Activity activity;
    private View view;
    /**
     * JUnit makes a new instance for each test method, so this counter starts at zero in every
     * test.
     */
    private int callbacks;
    private final Runnable callback = () -> callbacks++;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window that the
        // content view can be attached to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new View(activity);
        // Fixed 300 by 200 layout params give the view a nonzero size once layout runs.
        root.addView(view, 300, 200);
        activity.setContentView(root);
        // Runs the pending main-looper work, such as the first layout pass, before the test
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward by millis and runs everything due in that span, including
     * animation frames and end listeners. The tests wait 1000 or 2000 ms, well past the 100 ms
     * durations they pass.
     */
    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fadeViewEndsVisibleOrGoneAndThenRunsItsCallback() {
        view.setVisibility(View.GONE);
        AnimationHelper.fadeView(activity, view, true, callback);
        // Shown while it fades in.
        assertEquals(View.VISIBLE, view.getVisibility());
        runFor(1000);
        // After the fade-in the view stays visible at full alpha, and the callback has run once.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(1, callbacks);
        AnimationHelper.fadeView(activity, view, false, callback);
        runFor(1000);
        // Fading out ends in GONE, not INVISIBLE, and brings the callback total to 2.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(2, callbacks);
    }

    @Test
    public void revealAndHideSetVisibilityWhenTheirAnimationStartsOrEnds() {
        AnimationHelper.hideView(view);
        runFor(1000);
        // The forms without a duration end hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        AnimationHelper.revealView(view);
        runFor(1000);
        assertEquals(View.VISIBLE, view.getVisibility());
        AnimationHelper.hideView(view, callback);
        runFor(1000);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(1, callbacks);
        // This variant is given 2000 ms before its end state is checked.
        AnimationHelper.revealView(view, true, 100);
        runFor(2000);
        assertEquals(View.VISIBLE, view.getVisibility());
        AnimationHelper.hideView(view, 100, callback);
        runFor(1000);
        // The form with a duration and callback ends GONE, unlike the INVISIBLE of the forms
        // without one.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(2, callbacks);
        // A detached view is left as it is, and the callback does not run.
        View detached = new View(activity);
        // This view was never added to the layout, so it has no parent.
        AnimationHelper.hideView(detached, 100, callback);
        runFor(1000);
        assertEquals(View.VISIBLE, detached.getVisibility());
        assertEquals(2, callbacks);
    }

    @Test
    public void scaleCrossfadeAndSimpleFadesEndInTheirState() {
        AnimationHelper.scaleInView(view, 100, callback);
        runFor(1000);
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals(1, callbacks);
        AnimationHelper.removeView(view, callback);
        runFor(1000);
        // removeView shrinks Y scale to 0 but leaves visibility as VISIBLE.
        assertEquals(0f, view.getScaleY(), 0f);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(2, callbacks);

        View out = new View(activity);
        ((FrameLayout) view.getParent()).addView(out);
        view.setVisibility(View.GONE);
        AnimationHelper.crossfadeViews(activity, view, out, 100, callback);
        runFor(1000);
        // The incoming view goes from GONE to fully visible, the outgoing one ends GONE, and the
        // callback total reaches 3.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(View.GONE, out.getVisibility());
        assertEquals(3, callbacks);

        // The simple fades are called with a null first argument here.
        AnimationHelper.simpleFadeOut(null, view, 100);
        runFor(1000);
        assertEquals(View.GONE, view.getVisibility());
        AnimationHelper.simpleFadeIn(null, view, 100);
        runFor(1000);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void startActivityCallsStartTheIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        AnimationHelper.animateStartActivity(activity, intent, view, "shared");
        // getNextStartedActivity removes the intent it returns, so the next assertion sees only
        // the intent from the second call.
        assertSame(intent, shadowOf(activity).getNextStartedActivity());
        AnimationHelper.startActivity(activity, intent);
        assertSame(intent, shadowOf(activity).getNextStartedActivity());
    }
}
