/*
 * Retrofit callback that turns each outcome into one of two abstract hooks. A non-null body goes
 * to onDataSuccess, while an empty body, a non-2xx status or a transport error all reach onFailure
 * as an ApiException. Before either path runs, the optional monitor gets plugOut to mark the
 * request as finished.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import timber.log.Timber;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DataCallback<T> implements Callback<T> {

  private final IMonitor monitor;

  public DataCallback() {
    this(null);
  }

  public DataCallback(IMonitor monitor) {
    this.monitor = monitor;
  }

  public DataCallback(final IMonitor monitor, int mask, DefaultConstructorMarker marker) {
    this((mask & 1) != 0 ? null : monitor);
  }

  //获取接口返回对象
  public abstract void onDataSuccess(T data);

  //接口返回对象为空
  public void onDataEmpty() {
    // Mask 2 replaces the null message with an empty one, so the result has code -2 and an empty
    // message.
    onFailure(new ApiException(-2, null, 2, null));
  }

  //任务走了错误回调
  public abstract void onFailure(ApiException apiException);

  @Override
  public final void onFailure(Call<T> call, final Throwable t) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(t, "t");
    IMonitor iMonitor = this.monitor;
    if (iMonitor != null) {
      iMonitor.plugOut();
    }
    Timber.e(" onfalilure, " + t.getLocalizedMessage());
    // Mask 1 replaces the 0, so transport errors always carry code -1 and the throwable's message.
    onFailure(new ApiException(0, t.getMessage(), 1, null));
  }

  @Override
  public final void onResponse(Call<T> call, Response<T> response) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(response, "response");
    IMonitor iMonitor = this.monitor;
    if (iMonitor != null) {
      iMonitor.plugOut();
    }
    if (response.isSuccessful()) {
      final T body = response.body();
      if (body != null) {
        onDataSuccess(body);
        return;
      } else {
        onDataEmpty();
        return;
      }
    }
    onFailure(new ApiException(response.raw().code(), response.raw().message()));
  }

  public final IMonitor getMonitor() {
    return monitor;
  }
}
