/*
 * Lets an ImageView size itself to its drawable's aspect ratio. The XML attributes, read once in
 * the constructor, choose which dimension to derive and can cap the available space at a fraction
 * of a chosen ancestor's size. onMeasure first subtracts padding, then applies the ancestor cap,
 * then replaces one or both measure specs with EXACTLY sizes worked out from the drawable's
 * intrinsic size. With no drawable, an unknown intrinsic size or no flags, it measures like a
 * plain ImageView.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * All four settings are final and come from XML, so they cannot change after inflation.
     */
    private final boolean adjustWidth, adjustHeight;
    private final int ratioViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
        
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a flag set: 1 adjusts the width, 2 adjusts the height
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean widthKnown = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        final boolean heightKnown = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int pad_horiz = getPaddingLeft()+getPaddingRight();
        final int pad_vert = getPaddingTop()+getPaddingBottom();

        // Space left for the image itself, which can be negative when padding exceeds the spec
        // size, or 0 under an UNSPECIFIED spec.
        double widthSizeMinusPadding = MeasureSpec.getSize(widthMeasureSpec) - pad_horiz;
        double heightSizeMinusPadding = MeasureSpec.getSize(heightMeasureSpec) - pad_vert;

        // Get ancestor view with specified ID, if such an ID given
        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent ancestor = getParent();
            while (ancestor instanceof View) {
                View v = (View)ancestor;
                if (v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so in those cases the ancestor's last measured size
                        // is used, which is 0 if it has not been measured yet.
                        final double rWidthSize = (params.width > 0) ? params.width : v.getMeasuredWidth();
                        final double rHeightSize = (params.height > 0) ? params.height : v.getMeasuredHeight();
                        // For example, an ancestor 400 wide with widthRatio 0.5 and 20 of
                        // horizontal padding gives a cap of 180. A spec offering 300 (280 after
                        // padding) is then cut down to 180.
                        double rWidthMax = rWidthSize * widthRatio - pad_horiz;
                        double rHeightMax = rHeightSize * heightRatio - pad_vert;
                        // A cap that works out to zero or less is ignored, so a tiny or unmeasured
                        // ancestor cannot shrink the space to nothing.
                        if (rWidthMax > 0 && widthSizeMinusPadding > rWidthMax) widthSizeMinusPadding = rWidthMax;
                        if (rHeightMax > 0 && heightSizeMinusPadding > rHeightMax) heightSizeMinusPadding = rHeightMax;
                    }
                    break;
                }
                ancestor = ancestor.getParent();
            }
        }
            
        Drawable d = getDrawable();
        if (d != null) {
            final boolean adjWidth = adjustWidth;
            // With both flags set, the smaller scale factor is used so the image fits inside both
            // limits. For example, 200x300 of space and a 100x50 drawable give factors 2 and 6;
            // the smaller, 2, yields 200x100 plus padding.
            if (adjWidth && adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    final double widthRatio = Math.abs(widthSizeMinusPadding / intrinsicWidth);
                    final double heightRatio = Math.abs(heightSizeMinusPadding / intrinsicHeight);
                    final double minRatio = Math.min(widthRatio,heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    final int w = (int)(minRatio * intrinsicWidth + 0.5) + pad_horiz; 
                    final int h = (int)(minRatio * intrinsicHeight + 0.5) + pad_vert;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    // Strangely, the image has unknown dimensions!
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // Keeps the incoming width spec and forces the height to width times the
                    // drawable's height-to-width ratio. For example, 300 of width and a 600x400
                    // drawable give a height of 200 plus vertical padding.
                    final int h = (int)(0.5 + widthSizeMinusPadding * d.getIntrinsicHeight() / intrinsicWidth) + pad_vert;
                    super.onMeasure(widthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    // Strangely, the image has unknown dimensions!
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // Mirror of the branch above: keeps the height spec and derives an exact width
                    // from the drawable's width-to-height ratio.
                    final int w = (int)(0.5 + heightSizeMinusPadding * d.getIntrinsicWidth() / intrinsicHeight) + pad_horiz;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    // Strangely, the image has unknown dimensions!
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
                // Do not adjust aspect ratio
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
