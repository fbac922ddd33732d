/*
 * Builds the OkHttpClient for SSEClient's lazy holder. Every timeout is set to zero, which OkHttp
 * treats as no timeout, so a long-lived stream is never cut off for being idle.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

final class OkHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
  public static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

  public OkHttpClientFactory() {
    super(0);
  }

  @Override
  public final OkHttpClient invoke() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(0L, TimeUnit.SECONDS);
    builder.callTimeout(0L, TimeUnit.SECONDS);
    builder.readTimeout(0L, TimeUnit.MINUTES);
    builder.writeTimeout(0L, TimeUnit.MINUTES);
    return builder.build();
  }
}
