/*
 * Opens server-sent-event streams through OkHttp. One instance is created lazily through
 * SSEClientFactory on the first getInstance call, from either the static method or the companion.
 * Each newEventSource call builds a request and a fresh client with no timeouts, then connects at
 * once. It returns the live source, which the caller uses to cancel.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import kotlin.Lazy;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.sse.RealEventSource;

import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.LazyKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SSEClient {

  public static final Companion Companion = new Companion(null);
  private static final Lazy<SSEClient> instanceLazy = LazyKt.lazy(SSEClientFactory.INSTANCE);

  private static final Lazy<OkHttpClient> clientLazy = LazyKt.lazy(OkHttpClientFactory.INSTANCE);


  public static SSEClient getInstance() {
    return instanceLazy.getValue();
  }

  public final EventSource newEventSource(String url, EventSourceListener eventSourceListener) {
    Intrinsics.checkNotNullParameter(url, "url");
    Intrinsics.checkNotNullParameter(eventSourceListener, "eventSourceListener");
    Request.Builder builder = new Request.Builder().url(url);
    Request request = builder.build();
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    clientBuilder.connectTimeout(0L, TimeUnit.SECONDS);
    clientBuilder.callTimeout(0L, TimeUnit.SECONDS);
    clientBuilder.readTimeout(0L, TimeUnit.MINUTES);
    clientBuilder.writeTimeout(0L, TimeUnit.MINUTES);
    OkHttpClient client = clientBuilder.build();
    // The event-stream Accept header is added only when absent; since the request is built from
    // the URL alone, this branch always runs here.
    if (request.header("Accept") == null) {
      Request request2 = request.newBuilder().addHeader("Accept", "text/event-stream").build();
      request = request2;
    }
    // connect starts the call on the given client; events then arrive on the listener, not through
    // the return value.
    RealEventSource eventSource = new RealEventSource(request, eventSourceListener);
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
