package com.ralsadex.tv.tclchannel.network.okretro;

import ae.b_2;

import app.common.Lazy;

import java.util.concurrent.TimeUnit;

import ke.RealEventSource;

import ne.EventSource;
import ne.EventSourceListener;

import od.DefaultConstructorMarker;
import od.Intrinsics;

import z8.a_2;

import zd.OkHttpClient;
import zd.Request;

public final class SSEClient {

  public static final Companion Companion = new Companion(null);
  /**
   * getInstance returns the value held here, built by SSEClientFactory.
   */
  private static final Lazy<SSEClient> instanceLazy = a_2.E(SSEClientFactory.INSTANCE);

  private static final Lazy<OkHttpClient> clientLazy = a_2.E(OkHttpClientFactory.INSTANCE);


  public final EventSource newEventSource(String url, EventSourceListener eventSourceListener) {
    Intrinsics.checkNotNullParameter(url, "url");
    Intrinsics.checkNotNullParameter(eventSourceListener, "eventSourceListener");
    Request.Builder builder = new Request.Builder().url(url);
    Request request = builder.build();
    // A new client is built for each event source, with zero durations throughout.
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    clientBuilder.b(0L, TimeUnit.SECONDS);
    clientBuilder.w = b_2.b(0L, TimeUnit.SECONDS);
    clientBuilder.c(0L, TimeUnit.MINUTES);
    clientBuilder.z = b_2.b(0L, TimeUnit.MINUTES);
    OkHttpClient client = clientBuilder.build();
    // An Accept header already on the request is kept; text/event-stream is added only when none
    // is present.
    if (request.header("Accept") == null) {
      Request request2 = request.newBuilder().addHeader("Accept", "text/event-stream").build();
      request = request2;
    }
    RealEventSource eventSource = new RealEventSource(request, eventSourceListener);
    // Connection starts before return, so the listener may hear events before the caller holds the
    // source.
    eventSource.connect(client);
    return eventSource;
  }


  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }

    public final SSEClient getInstance() {
      return instanceLazy.getValue();
    }
  }
}
