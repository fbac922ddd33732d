/*
 * Static registry that sends a token-refresh result to waiting listeners. Each dispatch is
 * bracketed by onStartNotify and onEndNotify on the single status listener. The listener list is
 * emptied afterwards, so each registration hears at most one result.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import timber.log.Timber;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TokenRefreshListenerManager {
  public static final TokenRefreshListenerManager INSTANCE = new TokenRefreshListenerManager();

  private static final ArrayList<TokenRefreshListener> tokenRefreshListeners = new ArrayList<>();
  private static RefreshStatusListener refreshStatusListener;

  private TokenRefreshListenerManager() {}

  public static void addTokenRefreshListener(TokenRefreshListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    tokenRefreshListeners.add(listener);
  }

  public static void setRefreshStatusListener(RefreshStatusListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    // Replaces any earlier status listener; only one is kept.
    refreshStatusListener = listener;
  }

  public static void triggerRefreshListener(boolean isSuccess) {
    if (refreshStatusListener != null) {
      // The same success flag is passed as the argument of the start notice.
      refreshStatusListener.onStartNotify(isSuccess);
    }
    final ArrayList<TokenRefreshListener> listeners = tokenRefreshListeners;
    int size = listeners.size();
    Timber.d("triggerRefreshListener: isSuccess: " + isSuccess + ", size: " + size);
    // With no listeners, onEndNotify follows onStartNotify directly.
    if (size <= 0) {
      if (refreshStatusListener != null) {
        refreshStatusListener.onEndNotify(isSuccess);
      }
      return;
    }
    for (final Object element : listeners) {
      TokenRefreshListener it = (TokenRefreshListener) element;
      it.onRefresh(isSuccess);
    }
    // Clearing after the loop makes each registration one-shot: a listener must register again to
    // hear the next refresh.
    tokenRefreshListeners.clear();
    if (refreshStatusListener != null) {
      refreshStatusListener.onEndNotify(isSuccess);
    }
  }
}
