package com.ralsadex.tv.tclchannel.network.okretro;

import ae.b_2;

import java.util.concurrent.TimeUnit;

import nd.Function0;

import od.Lambda;

import zd.OkHttpClient;

/**
 * Builds the client held in SSEClient.clientLazy, using the same zero durations as newEventSource.
 */
final class OkHttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
  public static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

  public OkHttpClientFactory() {
    super(0);
  }

  @Override
  public final OkHttpClient invoke() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.b(0L, TimeUnit.SECONDS);
    builder.w = b_2.b(0L, TimeUnit.SECONDS);
    builder.c(0L, TimeUnit.MINUTES);
    builder.z = b_2.b(0L, TimeUnit.MINUTES);
    return builder.build();
  }
}
