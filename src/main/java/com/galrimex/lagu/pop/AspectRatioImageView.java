package com.galrimex.lagu.pop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally
 * limited by a ratio of the size of a chosen ancestor view.
 */
@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the fit-style attribute; both this flag and the next may be true at once.
     */
    private final boolean fitWidthToRatio;
    private final boolean fitHeightToRatio;

    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context,
                               final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                               final AttributeSet attrs,
                               final int defaultStyle) {
        super(context, attrs, defaultStyle);

        TypedArray aspectRatio =
                context.obtainStyledAttributes(
                        attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);


        // Fit style flags: 1 fits the width, 2 fits the height
        fitWidthToRatio = (aspectRatio.getInt(0, 0) & 1) == 1;
        fitHeightToRatio = (aspectRatio.getInt(0, 0) & 2) == 2;

        // -1 means no ancestor was named, and the width and height ratios are then ignored.
        ratioParentId = aspectRatio.getResourceId(2, -1);
        // Both ratios default to 1.0, and a pair of 1.0 ratios skips the ancestor search.
        widthRatio = (double) aspectRatio.getFloat(3, 1.0f);
        heightRatio = (double) aspectRatio.getFloat(1, 1.0f);

        // The typed array must be recycled after use, and every value is read into a field first.
        aspectRatio.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // The space left for content once padding is removed; it can be negative when the padding
        // is larger than the spec size.
        double availableWidth
                = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;

        double availableHeight
                = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If a parent's ID has been set at this level, get the parent
        // and factor in the parent's width and height ratios
        //noinspection StatementWithEmptyBody
        if (ratioParentId == -1) {
            // Do nothing - the width and height ratios are ignored if
            // ratioParentId is not defined
        } else if ((widthRatio != 1.0) ||
                (heightRatio != 1.0)) {
            // Walks up the parents until it finds the one with ratioParentId; when none matches,
            // the available sizes stay unchanged.
            View parentView = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth,
                                maxHeight;

                        // If the parent view has defined width
                        if (layoutParams.width > 0) {
                            // A fixed layout width is preferred over the measured width. Example:
                            // width 400, ratio 0.5, padding 20 gives 180.
                            maxWidth = (layoutParams.width * widthRatio) - horizontalPadding;
                        } else {
                            // For match_parent or wrap_content the last measured width is used,
                            // which is 0 before the parent has been measured.
                            maxWidth = (parentView.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        }

                        // If the parent view has defined height
                        if (layoutParams.height > 0) {
                            // The same rule as for width: a fixed height first, otherwise the
                            // measured height times the ratio.
                            maxHeight = (layoutParams.height * heightRatio) - verticalPadding;
                        } else {
                            maxHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }

                        // If either width or height would be longer than the parent's limit,
                        // it's capped; overwrite original available length

                        //noinspection SimplifiableConditional
                        availableHeight = ((maxHeight > 0) &&
                                (availableHeight > maxHeight)) ? maxHeight : availableHeight;

                        //noinspection SimplifiableConditional
                        availableWidth = ((maxWidth > 0) &&
                                (availableWidth > maxWidth)) ? maxWidth : availableWidth;
                    }

                    // We've found the parent so we stop here
                    break;
                }

                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        // To fit the view to the image's aspect ratio, we calculate
        // based on the image's aspect ratio and the available width
        // and height

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidthToRatio && fitHeightToRatio) {
                // Fit to height and width
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // The smaller scale keeps the whole image inside both limits. Example: 200x100
                    // into 100x100 gives 0.5, so 100x50.
                    double minRatio = Math.min(Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));

                    // Adding 0.5 before the cast rounds to the nearest pixel; padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * minRatio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * minRatio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidthToRatio) {
                // Fit to width
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Height follows width. Example: available 300 and a 600x400 image give 200 plus
                // the vertical padding.
                if (intrinsicWidth > 0.0) {
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((availableWidth * intrinsicHeight / intrinsicWidth)
                                    + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeightToRatio) {
                // Fit to height
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0.0) {
                    // Width follows height. Example: available 200 and a 600x400 image give 300
                    // plus the horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((availableHeight * intrinsicWidth / intrinsicHeight)
                            + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio, so the incoming specs are passed through.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
