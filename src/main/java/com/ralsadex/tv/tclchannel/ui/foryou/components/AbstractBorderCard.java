/*
 * Base card that draws a main_color border only while selected: the stroke width starts at 0 and
 * setSelected changes it. dip2px turns dp values into pixels using the screen density.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsadex.tv.plus.R;

import com.google.android.material.card.MaterialCardView;

public abstract class AbstractBorderCard extends MaterialCardView {
  public static final Companion Companion = new Companion();
  private static final String TAG = AbstractBorderCard.class.getSimpleName();
  private static int BORDER_WIDTH = 4;

  public AbstractBorderCard(Context context, AttributeSet attrs) {
    super(context, attrs);

    setStrokeWidth(0);
    setStrokeColor(getResources().getColor(R.color.main_color));
  }

  /**
   * Multiplies by the display density and adds 0.5 before the int cast, which rounds to the
   * nearest pixel. Example: 4dp at density 1.5 gives 6.5, which becomes 6.
   */
  public final int dip2px(double dpValue) {
    final float scale = this.getContext().getResources().getDisplayMetrics().density;

    return (int) (dpValue * scale + 0.5f);
  }


  @Override
  public void setSelected(boolean selected) {
    // Selecting the card sets the stroke width to BORDER_WIDTH (4), and deselecting sets it back
    // to 0. Only the stroke width changes here.
    setStrokeWidth(selected ? BORDER_WIDTH : 0);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
