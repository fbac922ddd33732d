package com.ralsadex.tv.tclchannel.network.model.livetv;

import ha.b_2;

import java.util.List;

/**
 * Has no constructor or setters, so both fields stay null unless set from outside.
 */
public final class CategoriesPromptResp {

  @b_2(value = "live_id")
  private String lineId;

  @b_2(value = "lines")
  private List<CategoryPromptResp> categoryPromptList;

  public final List<CategoryPromptResp> getCategoryPromptList() {
    return categoryPromptList;
  }

  public final String getLineId() {
    return lineId;
  }
}
