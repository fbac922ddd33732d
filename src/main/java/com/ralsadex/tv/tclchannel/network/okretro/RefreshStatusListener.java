/*
 * Receives a start notice and an end notice around each listener dispatch.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

public interface RefreshStatusListener {
  void onStartNotify(boolean isTokenRefreshing);
  void onEndNotify(boolean refreshResult);
  
}
