/*
 * Resizes an ImageView while it is being measured, so that it keeps its drawable's own aspect
 * ratio, optionally within a fraction of an ancestor view's size. The constructor reads a flag
 * mask, an ancestor id and two ratios from styled attributes. onMeasure first finds the room left
 * inside the padding and shrinks it to the ancestor limit when one is set. It then swaps one or
 * both measure specs for EXACTLY specs built from the drawable's intrinsic size before calling
 * ImageView.onMeasure.
 */
package com.mivorio.dev710560.app757509;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the attribute at index 0 turns on width-driven sizing and bit 2 height-driven
        // sizing. A value of 3 sets both, and 0 leaves sizing to ImageView.
        final int mask = a.getInt(0, 0);
        adjustWidth = (mask & 1) == 1;
        adjustHeight = (mask & 2) == 2;
        // -1 means no ancestor id was given, which turns off the ancestor cap in onMeasure.
        parentId = a.getResourceId(2, -1);

        // Both ratios default to 1.0. If both stay at 1.0, the ancestor cap is skipped even when
        // an id is set.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();

        final int hPadding = pl + pr;
        final int vPadding = pt + pb;

        // The content room is the spec size minus padding. It can be zero, for example under an
        // UNSPECIFIED spec, or negative if the padding is larger than the spec.
        double extraWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double extraHeight  = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Walks up the parent chain and stops at the first view whose id matches. If no ancestor
        // matches, the room is left as it was.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = getParent() instanceof View ? (View) getParent() : null;
            while (p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size wins; otherwise the ancestor's last
                        // measured size is used. Example: measured width 400, widthRatio 0.5 and
                        // padding 20 give a cap of 180, so a room of 300 shrinks to 180. The cap
                        // only ever shrinks the room, and a cap that is not positive is ignored.
                        final double extraParentWidth =
                                params.width > 0 ? params.width * widthRatio - hPadding :
                                        p.getMeasuredWidth() * widthRatio - hPadding;
                        final double extraParentHeight =
                                params.height > 0 ? params.height * heightRatio - vPadding :
                                        p.getMeasuredHeight() * heightRatio - vPadding;
                        if (extraParentHeight > 0 && extraHeight > extraParentHeight)
                            extraHeight = extraParentHeight;
                        if (extraParentWidth > 0 && extraWidth > extraParentWidth)
                            extraWidth = extraParentWidth;
                    }
                    break;
                } else {
                    p = p.getParent() instanceof View ? (View) p.getParent() : null;
                }
            }
        }
        final Drawable drawable = getDrawable();
        // Without a drawable there is no intrinsic ratio to keep, so ImageView measures as usual.
        if (null == drawable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustWidth && adjustHeight) {
            // adjust both based on native aspect ratio
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1, and a ratio cannot be formed from it,
            // so this falls back to the default measure.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes the image fit both ways. Example: a 200x100 drawable in
            // 300x300 of room gives ratios 1.5 and 3.0, so the scale is 1.5 and the result is
            // 300x150.
            final double xRatio = Math.abs(extraWidth / drawableWidth);
            final double yRatio = Math.abs(extraHeight / drawableHeight);
            final double scaleFactor = Math.min(xRatio, yRatio);
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            final int scaledWidth = (int) (drawableWidth * scaleFactor + 0.5);
            final int scaledHeight = (int) (drawableHeight * scaleFactor + 0.5);

            // Padding is added back, and the EXACTLY mode makes ImageView take these sizes
            // whatever mode the parent gave.
            int widthSpec = MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        } else if (adjustWidth) {
            // adjust height based on width measure and native aspect ratio
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Height follows the width room. Example: 300 of room and a 200x100 drawable give
            // 300*100/200 = 150. The width spec is passed on unchanged.
            final int newHeight = (int) (extraWidth * drawableHeight / drawableWidth + 0.5);

            final int heightSpec = MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightSpec);
        } else if (adjustHeight) {
            // adjust width based on height measure and native aspect ratio
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Width follows the height room in the same way. Example: 150 of room and a 200x100
            // drawable give a width of 300.
            final int newWidth = (int) (drawableWidth * extraHeight / drawableHeight + 0.5);

            final int widthSpec = MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightMeasureSpec);
        } else {
            // dimensions are based on ImageView scaleType
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
