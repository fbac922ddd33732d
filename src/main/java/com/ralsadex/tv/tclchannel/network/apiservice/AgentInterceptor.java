/*
 * OkHttp interceptor that puts a User-Agent header on each outgoing request and passes the request
 * on. The header is a fixed app prefix followed by the device's Build fields.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AgentInterceptor implements Interceptor {
    /**
     * Public so that subclasses such as RetryInterceptor can add the same header before running
     * their own request logic.
     */
    public Request.Builder addAgent(Request originalRequest) {
        Request.Builder requestBuilder1 = originalRequest.newBuilder();
        // header replaces any existing User-Agent value rather than adding a second one; the tail
        // is device, product and OS release, separated by slashes.
        requestBuilder1.header("User-Agent", "ExampleApp/3.3.5.649_android.649/release/TV/" + Build.DEVICE + "/" + Build.PRODUCT + "/" + Build.VERSION.RELEASE);
        return requestBuilder1;
    }

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(addAgent(chain.request()).build());
    }
}
