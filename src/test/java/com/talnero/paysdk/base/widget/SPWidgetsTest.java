/*
 * Robolectric tests of two payment SDK widgets: SPCircularProgressView's private rotationAnimator,
 * read by reflection, must run only while the view is attached and visible; SPViewPagerIndicator
 * must hold one ImageView per page, with the selected drawable only on the current page.
 */
package com.talnero.paysdk.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.talnero.paysdk.R;
import com.talnero.paysdk.base.widget.circularprogress.SPCircularProgressView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPWidgetsTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Spinning means the animator has started, which covers both running and delayed states.
     */
    private static boolean spinning(SPCircularProgressView view) throws Exception {
        Field field = SPCircularProgressView.class.getDeclaredField("rotationAnimator");
        field.setAccessible(true);
        return ((ValueAnimator) field.get(view)).isStarted();
    }

    @Test
    public void spinnerStartsWhenShownAndStopsWhenHidden() throws Exception {
        SPCircularProgressView spinner = new SPCircularProgressView(activity);
        // Not spinning before it is attached to a window.
        assertFalse(spinning(spinner));
        activity.setContentView(spinner);
        assertTrue(spinning(spinner));
        spinner.setVisibility(View.GONE);
        // Hiding the view stops the animation even while it stays attached.
        assertFalse(spinning(spinner));
        spinner.setVisibility(View.VISIBLE);
        assertTrue(spinning(spinner));
        // Replacing the content detaches the spinner, which must stop it.
        activity.setContentView(new View(activity));
        assertFalse(spinning(spinner));
        activity.setContentView(spinner);
        assertTrue(spinning(spinner));
    }

    @Test
    public void indicatorDrawsOneDotPerPageAndMarksTheCurrentOne() {
        SPViewPagerIndicator indicator = new SPViewPagerIndicator(activity);
        // The page count comes first so the dots exist before the current index is marked.
        indicator.setPageCount(3);
        indicator.setCurrentIndex(2);
        assertEquals(3, indicator.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView dot = (ImageView) indicator.getChildAt(i);
            int expected = i == 2 ? R.drawable.sp_common_view_pager_indicator_selected
                    : R.drawable.sp_common_view_pager_indicator_normal;
            // Each dot's drawable is compared by the resource id it was created from.
            assertEquals(expected, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }
}
