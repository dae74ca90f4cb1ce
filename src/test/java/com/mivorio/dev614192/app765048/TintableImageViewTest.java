/*
 * Checks that TintableImageView turns a stateful tintColor into an SRC_IN color filter that
 * follows the view's enabled state.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    @Test
    public void statefulTintFollowsTheViewState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set gives tintColor as a reference to a color state list, the way a layout
        // would.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@color/abc_primary_text_material_dark").build());
        ColorStateList tint = activity.getResources().getColorStateList(R.color.abc_primary_text_material_dark, null);
        int enabled = tint.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
        // A negative attribute in a state set means that state is absent, so this asks for the
        // disabled color.
        int disabled = tint.getColorForState(new int[] { -android.R.attr.state_enabled }, 0);
        // The two colors must differ, or the state change below would prove nothing.
        assertNotEquals(enabled, disabled);
        // A new view starts enabled, so its filter must use the enabled color in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling the view changes its drawable state, and the filter must switch to the
        // disabled color.
        view.setEnabled(false);

        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
