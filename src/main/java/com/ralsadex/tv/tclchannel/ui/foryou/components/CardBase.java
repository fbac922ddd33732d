/*
 * Card base whose preview and click switches both return false; subclasses can override them to
 * turn either behavior off.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.content.Context;
import android.util.AttributeSet;

public abstract class CardBase extends AbstractBorderCard {
  public CardBase(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean disablePreview() {
    return false;
  }

  public boolean disableClick() {
    return false;
  }
}
