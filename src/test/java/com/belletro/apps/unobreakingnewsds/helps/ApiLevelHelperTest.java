/*
 * Tests ApiLevelHelper under Robolectric in three areas: SDK-level comparisons against the running
 * level, setters that put a resource, drawable, bitmap or colour on views, and the camera
 * permission check before and after a grant. Each check reads the result straight back from the
 * view or from Robolectric's shadows.
 */
package com.belletro.apps.unobreakingnewsds.helps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiLevelHelperTest {
    /**
     * A new activity is built for every test, because JUnit creates a fresh instance per method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void apiLevelChecksCompareWithTheRunningLevel() {
        // The runtime level here is 35. isAtLeast(35) is true and isLowerThan(35) false, so the
        // checks behave as >= and < against the running level.
        assertTrue(ApiLevelHelper.isAtLeast(35));
        assertFalse(ApiLevelHelper.isAtLeast(36));
        assertTrue(ApiLevelHelper.isLowerThan(36));
        assertFalse(ApiLevelHelper.isLowerThan(35));
    }

    @Test
    public void settersApplyTheirResourceDrawableBitmapOrColour() {
        ImageView image = new ImageView(activity);
        ApiLevelHelper.setImageDrawable(activity, image, android.R.drawable.star_on);
        // The drawable's shadow records the resource id it was loaded from, which shows which
        // resource was applied.
        assertEquals(android.R.drawable.star_on, shadowOf(image.getDrawable()).getCreatedFromResId());

        View view = new View(activity);
        ApiLevelHelper.setBackgroundDrawable(activity, view, android.R.drawable.star_off);
        assertEquals(android.R.drawable.star_off, shadowOf(view.getBackground()).getCreatedFromResId());
        ColorDrawable drawable = new ColorDrawable(Color.RED);
        ApiLevelHelper.setBackgroundDrawable(activity, view, drawable);
        assertSame(drawable, view.getBackground());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ApiLevelHelper.setBackgroundBitmap(activity, view, bitmap);
        // The bitmap is applied wrapped in a BitmapDrawable, so the test unwraps it to compare
        // identity.
        assertSame(bitmap, ((BitmapDrawable) view.getBackground()).getBitmap());
        // A null bitmap leaves the background as it is.
        ApiLevelHelper.setBackgroundBitmap(activity, view, null);
        assertSame(bitmap, ((BitmapDrawable) view.getBackground()).getBitmap());

        // The colour resource resolves to its packed int value.
        assertEquals(Color.BLACK, ApiLevelHelper.getColor(activity, android.R.color.black));
    }

    @Test
    public void cameraPermissionCheckFollowsTheGrant() {
        // The check is false before any grant. Granting CAMERA through the application's shadow
        // makes it true.
        assertFalse(ApiLevelHelper.checkPermissionForCamera(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(ApiLevelHelper.checkPermissionForCamera(activity));
    }
}
