/*
 * Zero-argument function that constructs an SSEClient, handed to a lazy holder so the client is
 * built only on first access.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class SSEClientFactory extends Lambda<SSEClient> implements Function0<SSEClient> {
  public static final SSEClientFactory INSTANCE = new SSEClientFactory();

  public SSEClientFactory() {
    super(0);
  }

  @Override
  public final SSEClient invoke() {
    return new SSEClient();
  }
}
