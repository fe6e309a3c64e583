/*
 * A LinearLayout that, when constructed, loads the fade animation resource, gives it a duration
 * from the animationDuration styled attribute, and attaches a listener that sets the panel GONE
 * when the animation ends. SavedState carries one visibility int through a Parcel after the base
 * view state.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private boolean animating = false;
	private Animation fadeAnimation = null;
	private int animationDuration = 300;
	
	/**
	 * Making the panel GONE when the fade finishes also takes it out of layout; repeat and start
	 * need no action.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
		
		// 300 ms is used when it is not set.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300); 

		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// The duration is set on the loaded instance, which overrides any duration the animation
		// resource declares.
		fadeAnimation.setDuration(animationDuration);
		fadeAnimation.setAnimationListener(animationListener);
	}
	
    /**
     * Holds a single visibility int. The Parcel constructor must read in the same order
     * writeToParcel writes: base state first, then visibility.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android's Parcelable mechanism looks up this static CREATOR field by name to rebuild
         * SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
