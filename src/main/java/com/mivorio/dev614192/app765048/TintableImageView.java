/*
 * An ImageView that tints its image by applying a colour filter, with the colour taken from the
 * tintColor attribute or set in code. Each constructor loads the attribute once and applies it.
 * drawableStateChanged reapplies the tint whenever the view's state changes and the tint is
 * stateful, so pressed or selected colours follow the view.
 */
package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A tint that is not stateful has a single colour, so the filter does not need to be
        // recomputed on state changes.
        if (tint != null && tint.isStateful())
            applyTint();
    }

    private void applyTint() {
        // Picks the colour for the current drawable state. 0 (transparent) is the fallback when no
        // state matches and the list has no default.
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null)
                return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // A resource reference is resolved through AppCompatResources, so colour-state-list
            // XML resolves on older APIs. A literal colour has no resource id and is read
            // directly.
            int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            if (tintResId != 0)
                tint = AppCompatResources.getColorStateList(context, tintResId);
            else
                tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);

            a.recycle();

            // Runs after recycle, since it only reads the tint field.
            applyTint();
        } catch (Resources.NotFoundException nfe) {
            // Missing tint resource: leave the image untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        // A null tint clears the filter. Otherwise the filter for the current state is applied at
        // once and the view is redrawn.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }
}
