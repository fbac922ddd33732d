/*
 * One-shot callback told whether a token refresh succeeded.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

public interface TokenRefreshListener {
  void onRefresh(boolean isSuccess);
}
