/*
 * Overrides focus movement in the vertical navigation menu, but only while accessibility is
 * reported enabled. Up and down then walk a fixed chain of buttons: user, home, favorite, search,
 * policy. In kid or lite mode the chain skips favorite, linking home and search directly in both
 * directions. The ends hold focus: up from user and down from policy return the same button. Any
 * other view or direction, or a lookup that finds no view, falls back to ConstraintLayout's
 * default search.
 */
package com.ralsadex.tv.tclchannel.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.ExtfunKt;

import timber.log.Timber;

import kotlin.jvm.internal.Intrinsics;

public final class CustomNavigationMenu extends ConstraintLayout {
    public CustomNavigationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View nextFocus = null;

        // The enabled flag comes from TalkBackManager's cache, so a change in system accessibility
        // only shows here after that cache is reset.
        if (!TalkBackManager.Companion.isTalkBackEnabled(getContext())) {
            return super.focusSearch(focused, direction);
        }

        Timber.d("focusSearch: focused view: " + focused + ", direction: " + direction);
        // Boxing lets a null focused view skip every branch and reach the default search.
        Integer focusedViewId = focused != null ? focused.getId() : null;
        if (focusedViewId != null && focusedViewId == R.id.user_IB) {
            // 33 and 130 are View.FOCUS_UP and View.FOCUS_DOWN; left, right and other directions
            // take no branch and end up in the default search.
            if (direction == 33) {
                nextFocus = findViewById(R.id.user_IB);
            } else if (direction == 130) {
                nextFocus = findViewById(R.id.home_IB);
            }
        } else if ((focusedViewId != null) && (focusedViewId == R.id.home_IB)) {
            if (direction == 33) {
                nextFocus = findViewById(R.id.user_IB);
            } else if (direction == 130) {
                // Example: in kid or lite mode, down from home goes to search; otherwise it goes
                // to favorite.
                nextFocus = findViewById(ExtfunKt.isKidOrLiteMode() ? R.id.search_IB : R.id.favorite_IB);
            }
        } else if (focusedViewId != null && focusedViewId == R.id.favorite_IB) {
            if (direction == 33) {
                nextFocus = findViewById(R.id.home_IB);
            } else if (direction == 130) {
                nextFocus = findViewById(R.id.search_IB);
            }
        } else if (focusedViewId != null && focusedViewId == R.id.search_IB) {
            if (direction == 33) {
                nextFocus = findViewById(ExtfunKt.isKidOrLiteMode() ? R.id.home_IB : R.id.favorite_IB);
            } else if (direction == 130) {
                nextFocus = findViewById(R.id.policy_IB);
            }
        } else if (focusedViewId != null && focusedViewId == R.id.policy_IB) {
            if (direction == 33) {
                nextFocus = findViewById(R.id.search_IB);
            } else if (direction == 130) {
                // the last item keeps the focus
                nextFocus = findViewById(R.id.policy_IB);
            }
        }

        // The chosen view is focused right away as well as returned. If findViewById found
        // nothing, nextFocus is still null and the default search decides.
        if (nextFocus != null) {
            nextFocus.requestFocus();
        } else {
            nextFocus = super.focusSearch(focused, direction);
        }

        return nextFocus;
    }

}
