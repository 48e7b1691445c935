/*
 * Linear layout panel that reads an animation duration from styled attributes and loads a fade
 * animation at construction. It also holds a listener that hides the panel when an animation ends.
 * A nested saved state type carries an integer visibility through a Parcel on top of the base view
 * state.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout panel with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout {

	/**
	 * 300 ms is used both here and as the fallback when the attribute is absent.
	 */
	private int durationMs = 300;
	private boolean isAnimating = false;
    private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Retrieve any attributes from XML and set defaults
		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.SlidingPanel, 0,
				0);
		// Index 0 of the SlidingPanel styleable holds the duration.
		durationMs = a.getInt(0, 300);
		a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // hide the panel once the animation has ended
            setVisibility(GONE);
        }
        public final void onAnimationRepeat(Animation animation) {}
        public final void onAnimationStart(Animation animation) {}
    };
	
    static class SavedState extends View.BaseSavedState {
    	int visibility;

        /**
         * Lets the framework rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel parcel) {
            super(parcel);
            // Read after the superclass state, in the same order writeToParcel writes it.
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
