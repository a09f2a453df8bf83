/*
 * A CardView whose measured width can be capped. setMaxWidth stores the cap and requests a new
 * layout, and onMeasure shrinks the incoming width spec before the normal CardView measuring.
 */
package com.rallazo.halo.misc;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class MaxWidthCardView extends CardView {

    /**
     * Starts at Integer.MAX_VALUE, so no cap applies until setMaxWidth is called; zero or a
     * negative value also turns the cap off.
     */
    private int mMaxWidth = Integer.MAX_VALUE;

    public MaxWidthCardView(Context context) {
        super(context);
    }

    public MaxWidthCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int wm;
        // Only the size is replaced and the mode is kept: an EXACTLY 1080 spec with a cap of 600
        // becomes EXACTLY 600, while a spec already at or below the cap passes through untouched.
        if (mMaxWidth > 0 && mMaxWidth < w) {
            wm = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, wm);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
