package com.belletro.apps.unobreakingnewsds.adaps;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belletro.apps.unobreakingnewsds.R;

/**
 * The pop-in that VideoCardAdapter gives its cards, for the news and image adapters: only rows
 * past the furthest one animated get it, and calls less than 100 ms apart are staggered by
 * position.
 */
class CardPopIn {
    private int lastPosition = -1;
    private long lastAnimationSetTimeMillis = -1;

    void animate(Context context, View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_pop_in);
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastAnimationSetTimeMillis < 100) {
                animation.setStartOffset(position * 180);
            }
            lastAnimationSetTimeMillis = currentTime;
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
