/*
 * Request timer tied to a lifecycle: plugIn posts the callback on the main thread after 20
 * seconds. plugOut cancels it and detaches from the lifecycle, whether it is called directly or
 * when the owner is destroyed. If plugOut runs before the delay ends, invoke never fires, so
 * invoke acts as a timeout signal.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import timber.log.Timber;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NetMonitor extends IMonitor implements DefaultLifecycleObserver {

  /**
   * The Handler executes run, so posting the callback as a Runnable leads to invoke.
   */
  public static abstract class ICallback implements Runnable {

    //Invoked on MainThread
    public abstract void invoke();

    public void plugIn() {
    }

    public abstract void plugOut();

    @Override
    public void run() {
      Timber.i("invoked");
      invoke();
    }
  }

  private final Lifecycle lifecycle;
  private final ICallback callback;
  private Handler handler;
  public static final Companion Companion = new Companion(null);

  public NetMonitor(Lifecycle lifecycle, ICallback callback) {
    Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
    this.lifecycle = lifecycle;
    this.callback = callback;
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    Intrinsics.checkNotNullParameter(owner, "owner");
    plugOut();
  }

  @Override
  public void plugIn() {
    // With no callback, both plugIn and plugOut do nothing, not even lifecycle registration.
    if (this.callback == null) {
      return;
    }
    Timber.d("plugIn");
    callback.plugIn();
    this.lifecycle.addObserver(this);
    Handler mHandler = this.handler != null ? this.handler : new Handler(Looper.getMainLooper());
    this.handler = mHandler;
    // Clearing pending messages first means a repeated plugIn restarts the 20-second countdown
    // instead of adding a second one.
    mHandler.removeCallbacksAndMessages((Object) null);
    Handler handler = this.handler;
    if (handler != null) {
      handler.postDelayed(this.callback, 20000L);
    }
  }

  @Override
  public void plugOut() {
    if (this.callback == null) {
      return;
    }
    Timber.d("plugOut");
    this.callback.plugOut();
    this.lifecycle.removeObserver(this);
    Handler handler = this.handler;
    if (handler != null) {
      handler.removeCallbacksAndMessages((Object) null);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
