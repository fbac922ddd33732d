/*
 * Start and stop hooks around a request; DataCallback calls plugOut when one completes.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

public abstract class IMonitor {
  public abstract void plugIn();

  public abstract void plugOut();
}
