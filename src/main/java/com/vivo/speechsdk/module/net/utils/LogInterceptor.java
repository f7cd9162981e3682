package com.vivo.speechsdk.module.net.utils;

import com.vivo.speechsdk.common.utils.LogUtil;

import d0.c0_2;
import d0.e0_2;
import d0.f0_2;
import d0.x_2;
import d0.y_2;

import java.util.Locale;

public class LogInterceptor implements x_2 {

    public static String TAG = "LogInterceptor";

    @Override
    public e0_2 intercept(x_2.a_2 chain) {
        c0_2 request = chain.a();
        LogUtil.d(TAG, "request:" + request.toString());
        // nanoTime difference divided by 1e6 gives milliseconds; 2,500,000 ns logs as 2.5ms.
        long t1 = System.nanoTime();
        e0_2 response = chain.b(chain.a());
        long t2 = System.nanoTime();
        LogUtil.d(TAG, String.format(Locale.getDefault(), "Received response for %s in %.1fms%n%s",
                response.Y().i(), (t2 - t1) / 1e6d, response.Q()));

        y_2 contentType = response.h().J();
        byte[] content = response.h().L();
        LogUtil.d(TAG, "response body:" + f0_2.K(contentType, content).M());
        // The returned response carries a new body with the same bytes and content type, so
        // callers receive the body as the server sent it.
        return response.U()
                .b(f0_2.K(contentType, content))
                .c();
    }
}
