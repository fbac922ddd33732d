package com.ralsadex.tv.tclchannel.network.model.livetv;

import ha.b_2;

import java.util.List;

/**
 * Has no constructor or setters, so both fields stay null unless set from outside.
 */
public final class CategoryPromptResp {
@b_2(value = "line_id")
private String categoryId;

@b_2(value = "cells")
private List<PromptResp> promptList;

  public final String getCategoryId() {
    return categoryId;
  }

  public final List<PromptResp> getPromptList() {
    return promptList;
  }
}
