package com.solsazo.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像の縦横比を保つように、固定されていない一辺のみを合わせるImageView
 */
@SuppressLint("AppCompatCustomView")
public class FitWidthImageView extends ImageView {
    protected int DrawableImageId() {
        return 0;
    }

    public FitWidthImageView(Context context) {
        super(context);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the resource id given by android:src (0 if the attribute is absent) and sets that
        // drawable explicitly once the base constructor has run.
        int nId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        setImageDrawable(getResources().getDrawable(nId));
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int nId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        setImageDrawable(getResources().getDrawable(nId));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measurement runs first so getMeasuredWidth and getMeasuredHeight hold the
        // starting size that the branches below adjust.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getDrawable() == null) {
            return; // no image set
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int intrinsicWidth = getDrawable().getIntrinsicWidth();
        int intrinsicHeight = getDrawable().getIntrinsicHeight();
        // Drawables without an intrinsic size report a non-positive value, so both sides are
        // clamped to 1 and the ratio below never divides by zero.
        if (intrinsicWidth <= 0)
            intrinsicWidth = 1;
        if (intrinsicHeight <= 0)
            intrinsicHeight = 1;

        // Width over height, e.g. a 200x100 image gives 2.0.
        float dImageRatio = (float) intrinsicWidth / (float) intrinsicHeight;

        // Only EXACTLY fixes a side; AT_MOST and UNSPECIFIED both let it adapt.
        final boolean widthWrapContent = (widthMode != MeasureSpec.EXACTLY);
        final boolean heightWrapContent = (heightMode != MeasureSpec.EXACTLY);

        // Compute the padding offsets
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();

        // When both sides or neither side is exact, these base values stand and no branch below
        // changes them.
        int newWidth = getMeasuredWidth();
        int newHeight = getMeasuredHeight();

        // Compute the dimensions when one of them is predetermined
        //////////////////////////////////////////////////////////////////////////////

        // Height set, width adapts to maintain image ratio
        if (widthWrapContent && !heightWrapContent) {
            int contentHeight = newHeight - heightPadding;
            // Padding is excluded before scaling, e.g. height 220 with padding 20 gives content
            // 200, times 2.0 gives width 400 before the width padding is added back; the cast
            // truncates.
            int contentWidth = (int) (contentHeight * dImageRatio);
            newWidth = contentWidth + widthPadding;
            setMeasuredDimension(newWidth, newHeight);
        } else if (heightWrapContent && !widthWrapContent) {
            // Width set, height adapts to maintain image ratio
            int contentWidth = newWidth - widthPadding;
            // With width 300, no padding and ratio 2.0, the height becomes 150.
            int contentHeight = (int) (contentWidth / dImageRatio);
            newHeight = contentHeight + heightPadding;
            setMeasuredDimension(newWidth, newHeight);
        }
    }
}
