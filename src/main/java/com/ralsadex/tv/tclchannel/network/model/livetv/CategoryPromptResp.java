/*
 * Gson fills categoryId from the JSON key "line_id" and promptList from "cells". With no
 * constructor or setters, any absent key leaves its field null.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CategoryPromptResp {
@SerializedName(value = "line_id")
private String categoryId;

@SerializedName(value = "cells")
private List<PromptResp> promptList;

  public final String getCategoryId() {
    return categoryId;
  }

  public final List<PromptResp> getPromptList() {
    return promptList;
  }
}
