/*
 * Gson fills lineId from the JSON key "live_id" and categoryPromptList from "lines". With no
 * constructor or setters, any field absent from the JSON stays null.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CategoriesPromptResp {

  @SerializedName(value = "live_id")
  private String lineId;

  @SerializedName(value = "lines")
  private List<CategoryPromptResp> categoryPromptList;

  public final List<CategoryPromptResp> getCategoryPromptList() {
    return categoryPromptList;
  }

  public final String getLineId() {
    return lineId;
  }
}
