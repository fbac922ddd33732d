/*
 * Constraint layout for a live TV channel row whose focus search never returns null. When the
 * framework finds no next view, the view that already has focus keeps it.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LivetvChannelLineLayout extends ConstraintLayout {
	private static final long INIT_VAL = -2;

	private static final long INVALID_VAL = -10;

	private static final int MIN_INTEVAL = 300;

	private static final long VALID_VAL = -10;

	public static final Companion Companion = new Companion(null);

	/**
	 * Static, so this time and the state below are shared by every instance of the layout, not
	 * kept per row.
	 */
	private static long lastEventTime = -2L;

	private static int state = 2;

	public LivetvChannelLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View focusSearch(View focused, int direction) {
		// Returns the superclass result, or keeps focus on the focused view when there is none.
		View foundView = super.focusSearch(focused, direction);
		if (foundView == null) {
			return focused;
		}
		return foundView;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
