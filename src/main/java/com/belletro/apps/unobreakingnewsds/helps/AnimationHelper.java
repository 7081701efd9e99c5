/*
 * Static helpers that reveal, hide, fade, scale and cross-fade views, and start activities with
 * shared-element transitions. Each helper chooses between an animated path and a plain one by the
 * running API level. Below the level an effect needs, the visibility is set at once, and any
 * callback on that path runs before the method returns. On the animated paths the final visibility
 * is applied in the animator's start or end listener, so it changes only when the animation
 * reaches that point. Circular reveals and hides take their centre and radius from the view's
 * current width and height, which are zero before layout.
 */
package com.belletro.apps.unobreakingnewsds.helps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains helper methods involving Animations for this project. Utilize as needed.
 */
public class AnimationHelper {
    private static final String TAG = "GGNC_ANIMATION_HELPER";

    /**
     * Lets a view Animation listener implement only onAnimationEnd; start and repeat events are
     * ignored.
     */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public abstract void onAnimationEnd(Animation animation);
    }

    private AnimationHelper() {
    }

    /**
     * Grows a circle from the view's centre until it covers the view: a 200x100 view gets centre
     * (100, 50) and a final radius of 200. The view becomes visible when the animation starts, not
     * when this method is called.
     */
    public static void revealView(final View v) {
        if (ApiLevelHelper.isAtLeast(21)) {
            int cx = v.getWidth() / 2;
            int cy = v.getHeight() / 2;
            int initialRadius = 0;
            int finalRadius = Math.max(v.getWidth(), v.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, finalRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    v.setVisibility(View.VISIBLE);
                }
            });
            anim.start();
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same reveal with a caller-set duration, an optional accelerating interpolator and a fixed
     * 800 ms start delay. Because visibility is set in onAnimationStart, the view keeps its prior
     * state through that delay. Below API 21 the view shows at once, and duration and accel are
     * ignored.
     */
    public static void revealView(final View v, boolean accel, long duration) {
        if (ApiLevelHelper.isAtLeast(21)) {
            int cx = v.getWidth() / 2;
            int cy = v.getHeight() / 2;
            int initialRadius = 0;
            int finalRadius = Math.max(v.getWidth(), v.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, finalRadius);
            anim.setDuration(duration);

            if (accel) {
                anim.setInterpolator(new AccelerateInterpolator());
            }
            anim.setStartDelay(800);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    v.setVisibility(View.VISIBLE);
                }
            });
            anim.start();
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shrinks a circle to nothing and then leaves the view INVISIBLE, so it keeps its layout
     * space. The starting radius is the width, so a 200x100 view starts from a circle of radius
     * 200 centred at (100, 50).
     */
    public static void hideView(final View v) {
        if (ApiLevelHelper.isAtLeast(21)) {

            // get the center for the clipping circle
            int cx = v.getWidth() / 2;
            int cy = v.getHeight() / 2;

            // get the initial radius for the clipping circle
            int initialRadius = v.getWidth();

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(View.INVISIBLE);
                }
            });

            // start the animation
            anim.start();
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as hideView(View), then runs callback once the view is INVISIBLE. Below API 21 the
     * callback runs before this method returns.
     */
    public static void hideView(final View v, final Runnable callback) {
        if (ApiLevelHelper.isAtLeast(21)) {

            // get the center for the clipping circle
            int cx = v.getWidth() / 2;
            int cy = v.getHeight() / 2;

            // get the initial radius for the clipping circle
            int initialRadius = v.getWidth();

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(View.INVISIBLE);
                    if (callback != null) {
                        callback.run();
                    }
                }
            });

            // start the animation
            anim.start();
        } else {
            v.setVisibility(View.INVISIBLE);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Hides to GONE, so the view gives up its layout space, over the given duration. On API 21 and
     * above the whole step, callback included, takes place only while the view is attached to a
     * window. Below 21 it happens at once.
     */
    public static void hideView(final View v, long duration, final Runnable callback) {
        if (ApiLevelHelper.isAtLeast(21)) {

            // get the center for the clipping circle
            int cx = v.getWidth() / 2;
            int cy = v.getHeight() / 2;

            // get the initial radius for the clipping circle
            int initialRadius = v.getWidth();
            if (v.isAttachedToWindow()) {
                // create the animation (the final radius is zero)
                Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);
                anim.setDuration(duration);

                // make the view gone when the animation is done
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        v.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });

                // start the animation
                anim.start();
            }
        } else {
            v.setVisibility(View.GONE);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Snaps the view to zero scale first, so it always grows from nothing whatever scale it had.
     * The two branches differ only in whether callback is set as the end action.
     */
    @TargetApi(14)
    public static void scaleInView(final View v, long duration, final Runnable callback) {
        v.setScaleX(0);
        v.setScaleY(0);
        if (callback != null) {
            ViewCompat.animate(v).scaleX(1).scaleY(1).
                    setInterpolator(new FastOutSlowInInterpolator()).
                    withEndAction(callback).
                    setDuration(duration).start();
        } else {
            ViewCompat.animate(v).scaleX(1).scaleY(1).
                    setInterpolator(new FastOutSlowInInterpolator()).
                    setDuration(duration).start();

        }

    }

    @TargetApi(13)
    public static void fadeView(final Context context, final View v, final boolean fadeIn, final Runnable callback) {
        if (Build.VERSION.SDK_INT >= 13) {
            // The duration is the platform's short animation time, read from the framework
            // resources through context.
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The view is visible while its alpha animates. The requested visibility is applied
            // in onAnimationEnd, before the callback.
            v.setVisibility(View.VISIBLE);
            // Alpha animates from its current value. A view faded out earlier, at alpha 0 and
            // GONE, is made visible at alpha 0 and then rises to 1 instead of popping in.
            v.animate()
                    .setDuration(shortAnimTime)
                    .alpha(fadeIn ? 1.0f : 0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    });
        } else {
            // Below API 13 the requested visibility is applied at once, with no fade.
            v.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Shrinks the view to zero scale and then runs endAction. Visibility is not changed, so the
     * view still holds its layout space at scale 0.
     */
    @TargetApi(14)
    public static void removeView(View v, @Nullable Runnable endAction) {
        ViewCompat.animate(v).scaleX(0).scaleY(0).
                setInterpolator(new FastOutSlowInInterpolator()).
                withEndAction(endAction).
                start();
    }

    /**
     * From API 21 the status and navigation bar backgrounds, when the activity has them, join
     * sharedView as shared elements under the window's standard transition names. From 16 to 20
     * only sharedView is paired, and below 16 the activity starts with no transition.
     */
    @TargetApi(16)
    public static void animateStartActivity(Activity fromActivity, Intent toIntent, View sharedView, String transitionName) {
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityOptionsCompat options;
            if (ApiLevelHelper.isAtLeast(21)) {
                // Get Status Bar and Nav Bar References
                Log.d(TAG, "API 21 Animation");
                View statusBar = fromActivity.findViewById(android.R.id.statusBarBackground);
                View navigationBar = fromActivity.findViewById(android.R.id.navigationBarBackground);

                // Create pair list for transition
                List<Pair<View, String>> pairs = new ArrayList<>();
                if (statusBar != null) {
                    Log.d(TAG, "Has status bar");
                    pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                }
                if (navigationBar != null) {
                    Log.d(TAG, "Has navigation bar");
                    pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                }

                pairs.add(Pair.create(sharedView, transitionName));

                // The array holds one to three pairs: sharedView always, plus each bar background
                // that was found.
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(fromActivity, pairs.toArray(new Pair[pairs.size()]));
                fromActivity.startActivity(toIntent, options.toBundle());
            } else {
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(fromActivity, sharedView, transitionName);
                fromActivity.startActivity(toIntent, options.toBundle());
            }
        } else {
            fromActivity.startActivity(toIntent);
        }
    }

    /**
     * Starts the activity with no animation options.
     */
    public static void startActivity(Activity fromActivity, Intent toIntent){
        fromActivity.startActivity(toIntent);
    }

    /**
     * Alpha is zeroed before the view is made visible, so it does not flash at full opacity.
     * setListener(null) clears any listener left on the view's reused property animator, such as
     * simpleFadeOut's, which would otherwise set the view GONE when this fade ends.
     */
    public static void simpleFadeIn(@Nullable final Handler h, final View v, final int duration) {
        v.setAlpha(0);
        v.setVisibility(View.VISIBLE);
        if (ApiLevelHelper.isAtLeast(16)) {
            v.animate().alpha(1)
                    .withLayer()
                    .setDuration(duration)
                    .setListener(null);
        } else {
            // Below API 16 the hardware layer is set by hand and put back to software after the
            // fade, through a post to h. With a null h the layer stays hardware.
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            v.animate().alpha(1)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Fades to alpha 0 and then sets GONE. On API 16 and above, withLayer keeps a hardware layer
     * only for the length of the fade.
     */
    public static void simpleFadeOut(@Nullable final Handler h, final View v, final int duration) {
        if (ApiLevelHelper.isAtLeast(16)) {
            v.animate().alpha(0)
                    .withLayer()
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Same manual layer handling as simpleFadeIn below API 16, with GONE applied before
            // the layer reset is posted.
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            v.animate().alpha(0)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.GONE);
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Returns a new animation on each call that takes alpha from 1 to 0.6 and back. Each leg takes
     * 2000 ms, so a full cycle lasts 4 s and repeats until the animation is cancelled. The caller
     * must start it on a view.
     */
    public static AlphaAnimation prepareBreatheAnimation() {
        AlphaAnimation breatheAnimation = new AlphaAnimation(1f, .6f);
        breatheAnimation.setDuration(2000);
        breatheAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        breatheAnimation.setRepeatCount(Animation.INFINITE);
        breatheAnimation.setRepeatMode(Animation.REVERSE);
        return breatheAnimation;
    }

    /**
     * Runs both fades together over the same duration: in rises from 0 to 1 while out falls to 0.
     * callback runs once out is GONE. setListener(null) on in drops any listener left on its
     * animator by an earlier call.
     */
    public static void crossfadeViews(final Context c, final View in, final View out, long duration, final Runnable callback) {
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        in.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        out.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        out.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }
}
