package com.belletro.apps.unobreakingnewsds.adaps;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belletro.apps.unobreakingnewsds.R;

/**
 * The pop-in that the card adapters give their cards. lastPosition only grows, so scrolling back
 * up shows cards without animation.
 */
class CardPopIn {
    private int lastPosition = -1;
    private long lastAnimationSetTimeMillis = -1;

    void animate(Context context, View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_pop_in);
            long currentTime = System.currentTimeMillis();
            // Calls less than 100 ms apart count as one batch, such as the first layout, and are
            // staggered by position: rows 0, 1, 2 start at 0, 180, 360 ms. The first call never
            // gets an offset because the stored time starts at -1.
            if (currentTime - lastAnimationSetTimeMillis < 100) {
                animation.setStartOffset(position * 180);
            }
            lastAnimationSetTimeMillis = currentTime;
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
