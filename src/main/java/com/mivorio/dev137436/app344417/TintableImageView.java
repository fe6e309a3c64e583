/*
 * An ImageView that tints its image with a color filter, taking the color for the current drawable
 * state from a ColorStateList. The list comes from the tint styled attribute in the constructors
 * that take attributes, or from setTint, which the static bindTintColor also uses.
 * drawableStateChanged reapplies the tint, so states such as pressed can pick their own color.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * With SRC_IN the tint color replaces the image's color but keeps its alpha.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	private void applyTint() {
		if(tintList != null) {
            // 0, which is transparent, is used when no entry in the list matches the current
            // state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
	}
	
	private void initTint(Context context, AttributeSet attrs, int defStyle) {
		try {
			if(context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A non-zero resource id is resolved through AppCompatResources; otherwise the
				// attribute is read directly, which also covers an inline color value.
				int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				
				if(id != 0) {
					tintList = AppCompatResources.getColorStateList(context, id);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				
	            a.recycle();
	            applyTint();
			}
		} catch(Resources.NotFoundException nfe) {
		}
	}
	
	/**
	 * This constructor reads no attributes, so the view is untinted until setTint is called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initTint(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initTint(context, attrs, defStyle);
	}

    public static void bindTintColor(TintableImageView imageView, ObservableInt color) {
        imageView.setTint(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Passing null clears the filter and stores null, so later state changes apply no tint.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
	{
		tintList = tint;
		this.tintMode = tintMode;
		
		if(tint != null) {
            int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
        	super.clearColorFilter();
        }
	}
	
	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Stateless lists are skipped because their color cannot change with state.
        if(tintList != null && tintList.isStateful()) {
        	applyTint();
        }
    }
}
