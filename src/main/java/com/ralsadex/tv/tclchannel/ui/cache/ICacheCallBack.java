/*
 * Receives either cached list items with messages, or an error code and text.
 */
package com.ralsadex.tv.tclchannel.ui.cache;

import java.util.List;

public interface ICacheCallBack<T> {
    void dataOk(List<? extends T> localCache, List<String> message);

    /**
     * 错误回调
     */
    void onFail(int code, String msg);
}
