/*
 * Gson fills both fields from the error JSON; with no setters, each stays null when its key is
 * missing.
 */
package com.ralsadex.tv.tclchannel.network.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * The error body of the user service.
 */
public final class SignErrorResponse {
    @SerializedName("errorCode")
    private String errorCode;
    @SerializedName("errorMessage")
    private String errorMessage;

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }
}
