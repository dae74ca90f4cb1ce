/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 image, which is a 2:1 ratio. Each
 * test builds the view from XML attributes through view(), measures it with exact width and height
 * specs, and reads back the measured size. The fitMode attribute picks whether height follows
 * width, width follows height, or both bound the image. The width and height factors only take
 * effect when an ancestor carries the id named by parentId.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view inflated from these XML attributes, showing a 200x100 image. */
    private AspectRatioImageView view(String fitMode, String widthFactor, String heightFactor) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthFactor, widthFactor)
                .addAttribute(R.attr.heightFactor, heightFactor)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Matching the target density to the bitmap's own density keeps the drawable's intrinsic
        // size at 200x100 instead of scaling it to the display density, so the ratio math in the
        // tests stays exact.
        image.setTargetDensity(image.getBitmap().getDensity());
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so any measured size that differs from the given box shows that
        // the view replaced it with one derived from the image ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView view = view("fromWidth", "1", "1");
        // The height spec of 999 is ignored, and the height becomes 300 * 100 / 200 = 150.
        measure(view, 300, 999);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AspectRatioImageView view = view("fromHeight", "1", "1");
        // The width spec of 999 is ignored, and the width becomes 80 * 200 / 100 = 160.
        measure(view, 999, 80);
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }

    @Test
    public void bothFitTheImageInsideTheBox() {
        AspectRatioImageView view = view("fromWidth|fromHeight", "1", "1");
        // Fitting to the width gives 400x200, which fits inside the height of 300, while fitting
        // to the height would give 600x300 and overflow the width of 400, so 400x200 wins.
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheBox() {
        // The ancestor is the grandparent, not the direct parent, and its id matches parentId, so
        // the halved factors apply: 0.5 * 400 = 200 wide and 0.5 * 600 = 300 high bound the
        // 400x300 box, and fitting 2:1 inside 200x300 gives 200x100.
        AspectRatioImageView view = view("fromWidth|fromHeight", "0.5", "0.5");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 600));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        measure(view, 400, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void attachedWithoutTheNamedAncestorKeepsTheWholeBox() {
        AspectRatioImageView view = view("fromWidth|fromHeight", "0.5", "0.5");
        // Inside the activity's content there is no view with the named id, so the 0.5 factors
        // have nothing to scale and the result matches the plain fit of 400x200.
        activity.setContentView(view);
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
