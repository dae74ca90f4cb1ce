/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads a fit
 * mode, an optional ancestor id and two scale factors into final fields. onMeasure takes the spec
 * sizes minus padding as the box, optionally shrinks that box to a fraction of the named
 * ancestor's size, and hands ImageView's onMeasure EXACTLY specs for whichever dimensions the mode
 * derives. With no drawable, no fit mode or no usable intrinsic size, ImageView's own measuring is
 * used unchanged.
 */
package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
    extends ImageView
{
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * Id of an ancestor whose size caps the box; -1 when the attribute is absent, which turns the
     * cap off.
     */
    private final int parentId;
    /**
     * Multipliers on that ancestor's width and height; both default to 1, and when both are
     * exactly 1 the ancestor is not consulted at all.
     */
    private final double widthFactor;
    private final double heightFactor;

    //-------------------------------------------------------------------------
    //
    //  Constructor(s)
    //
    //-------------------------------------------------------------------------
    public AspectRatioImageView (final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Every attribute is read before recycle below, since a recycled TypedArray must not be
        // used again.
        final TypedArray mattrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside the available box.
        ratioFromWidth = (mattrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        ratioFromHeight = (mattrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        parentId = mattrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthFactor = mattrs.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1);
        heightFactor = mattrs.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1);
        mattrs.recycle();
    }

    //-------------------------------------------------------------------------
    //
    //  Protected functions
    //
    //-------------------------------------------------------------------------
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // The content box can go negative when the padding exceeds the spec size.
        double totalWidth = widthSize - widthPadding;
        double totalHeight = heightSize - heightPadding;
        if (parentId != -1 && (widthFactor != 1.0 || heightFactor != 1.0)) {
            // The walk ends at the window root, which is a ViewParent but not a View.
            for(ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View) ancestor;
                // Only the nearest ancestor with a matching id counts; the loop breaks after it
                // even when it has no layout params.
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params;
                    if ((params = parent.getLayoutParams()) != null) {
                        double width, height;
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the parent's last measured width is used
                        // instead. Example: measured 1000, widthFactor 0.5, padding 20 gives a cap
                        // of 480.
                        if (params.width > 0)
                            width = params.width * widthFactor - widthPadding;
                        else
                            width = parent.getMeasuredWidth() * widthFactor - widthPadding;
                        if (params.height > 0)
                            height = params.height * heightFactor - heightPadding;
                        else
                            height = parent.getMeasuredHeight() * heightFactor - heightPadding;

                        // The cap only ever shrinks the box and is ignored when it is zero or
                        // negative; a content width of 600 with the 480 cap above becomes 480.
                        if (height > 0 && totalHeight > height)
                            totalHeight = height;
                        if (width > 0 && totalWidth > width)
                            totalWidth = width;
                    }

                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (ratioFromWidth && ratioFromHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall back to ImageView's own
                // measuring.
                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    // The smaller ratio makes the whole drawable fit. For a 300x200 box and a
                    // 100x50 drawable, the ratios are 3 and 4, so the scale is 3 and the result is
                    // 300x150 plus padding.
                    double scale = Math.min(Math.abs(totalWidth / drawableWidth),
                            Math.abs(totalHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    widthSize = (int) (drawableWidth * scale + 0.5);
                    heightSize = (int) (drawableHeight * scale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize + widthPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (ratioFromWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0)
                {
                    // Uses the possibly capped totalWidth but keeps the caller's width spec.
                    // totalWidth 300 with a 100x50 drawable gives a height of 150 plus vertical
                    // padding.
                    heightSize = (int) (totalWidth * drawableHeight / drawableWidth + 0.5) + heightPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (ratioFromHeight)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableHeight > 0)
                {
                    // Mirror of the width case: totalHeight 200 with a 100x50 drawable gives a
                    // width of 400 plus horizontal padding, and the height spec is left untouched.
                    widthSize = (int) (totalHeight * drawableWidth / drawableHeight + 0.5) + widthPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
