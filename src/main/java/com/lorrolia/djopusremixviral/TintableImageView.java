/*
 * Reads a colour state list from the tint attribute at construction and draws it as a colour
 * filter over the image, picking the colour for the current drawable state; setImageTint replaces
 * the list and blend mode at runtime.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView tinted from its tint attribute. The tint is reapplied when the drawable
 * state changes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly as a colour state list, such as a literal colour.
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                // The array is recycled before applyTint, which reads only the stored tint list.
                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException ex) {
                // ignore
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can yield a different colour for a new state, so others are not
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;

        if (tintList != null) {
            // Falls back to colour 0 when the list has no entry for the current state.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null list clears the filter here, whereas applyTint leaves an existing filter in
            // place when the list is null.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
