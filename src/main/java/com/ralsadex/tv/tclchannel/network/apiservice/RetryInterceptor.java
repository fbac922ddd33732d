/*
 * OkHttp interceptor that adds the User-Agent header once and then resends the same request
 * whenever it times out. It gives up after a set number of retries, and any other IOException
 * propagates at once.
 */
package com.ralsadex.tv.tclchannel.network.apiservice;

import java.io.IOException;
import java.net.SocketTimeoutException;

import timber.log.Timber;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public final class RetryInterceptor extends AgentInterceptor {
    /**
     * Number of retries allowed after the first attempt, so there can be up to max + 1 calls in
     * total.
     */
    private final int max;

    public RetryInterceptor(int max2) {
        this.max = max2;
    }

    @Override // okhttp3.Interceptor, com.ralsadex.tv.tclchannel.network.apiservice.AgentInterceptor
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = addAgent(chain.request()).build();
        int tryCount = 0;
        while (true) {
            int tryCount2 = tryCount;
            // Example with max = 2: attempts run at counts 0, 1 and 2, and a timeout on the third
            // attempt throws SocketTimeoutException. A negative max throws before any attempt is
            // made.
            if (tryCount2 <= this.max) {
                try {
                    return chain.proceed(request);
                } catch (SocketTimeoutException e) {
                    // The logged count is zero-based, so the first failure reports 0.
                    Timber.e("request  fail " + request.url().toString() + " with " + e + ", will retry " + tryCount2);
                } catch (ConnectTimeoutException e) {
                    // retried without logging
                }
                if (tryCount2 != this.max) {
                    tryCount = tryCount2 + 1;
                } else {
                    throw new SocketTimeoutException("And with Retry " + this.max + " times");
                }
            } else {
                throw new SocketTimeoutException("And with Retry " + this.max + " times");
            }
        }
    }
}
