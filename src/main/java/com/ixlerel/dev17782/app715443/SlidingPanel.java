/*
 * A LinearLayout that reads an animation duration from its SlidingPanel attributes, loads a fade
 * animation once per panel and keeps a listener that hides the panel when an animation ends.
 * SavedState can carry a visibility value through a Parcel.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel
		extends
			LinearLayout {

	private int duration = 300;
	private boolean animating = false;
	
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The duration is 300 ms when unset.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * writeToParcel writes the superclass state and then one int, and the Parcel constructor reads
	 * them back in that same order, so the two must change together.
	 */
	static class SavedState
			extends
				View.BaseSavedState {
		
		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
			public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
			public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
		};
		int savedVisibility;
		
		private SavedState(Parcel in) {
			super(in);
			savedVisibility = in.readInt();
		}

		@Override
        public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedVisibility);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so once the animation it is attached to ends, the panel
			// stops taking layout space.
			setVisibility(GONE);
		}
	};
}
