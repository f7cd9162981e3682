/*
 * OkHttp interceptor that logs each request, its response time and headers, and the whole response
 * body. It then returns a response whose body is rebuilt from the bytes it logged.
 */
package com.vivo.speechsdk.module.net.utils;

import com.vivo.speechsdk.common.utils.LogUtil;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LogInterceptor implements Interceptor {

    public static String TAG = "LogInterceptor";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        LogUtil.d(TAG, "request:" + request.toString());
        long t1 = System.nanoTime();
        Response response = chain.proceed(chain.request());
        // The nanoTime difference divided by 1e6 gives milliseconds, so 12,500,000 ns logs as
        // 12.5ms.
        long t2 = System.nanoTime();
        LogUtil.d(TAG, String.format(Locale.getDefault(), "Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));

        MediaType contentType = response.body().contentType();
        // bytes() reads the entire body into memory, so large responses are fully buffered here.
        byte[] content = response.body().bytes();
        LogUtil.d(TAG, "response body:" + ResponseBody.create(contentType, content).string());
        // The returned response carries a new body with the same bytes and content type, so
        // callers receive the body as the server sent it.
        return response.newBuilder()
                .body(ResponseBody.create(contentType, content))
                .build();
    }
}
