/*
 * Adapts an OkHttp client to IHttp, turning each Req into an OkHttp request and each response back
 * into a Resp through NetUtils. Blocking and queued requests both store their Call in currentCall
 * and in a map keyed by Req. That lets cancel() stop the latest call from either path, while
 * cancel(Req) stops one still in flight.
 */
package com.vivo.speechsdk.module.net.http;

import com.vivo.speechsdk.common.utils.LogUtil;
import com.vivo.speechsdk.module.api.net.Callback;
import com.vivo.speechsdk.module.api.net.IHttp;
import com.vivo.speechsdk.module.api.net.Req;
import com.vivo.speechsdk.module.api.net.Resp;
import com.vivo.speechsdk.module.net.utils.NetUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 基础http
 */

public class HttpClient implements IHttp {

    private static final String TAG = "HttpClient";

    private OkHttpClient httpClient;
    /**
     * Overwritten by every request, so it holds only the most recent call.
     */
    private Call currentCall = null;
    /**
     * Concurrent because queued callbacks remove entries on OkHttp's threads; a second request
     * with an equal Req replaces the first entry.
     */
    private Map<Req, Call> calls = new ConcurrentHashMap<>();

    public HttpClient(OkHttpClient businessClient) {
        httpClient = businessClient;
    }

    private void cancelCall(Call currentCall) {
        if (null != currentCall && !currentCall.isCanceled()) {
            LogUtil.d(TAG, "cancel");
            currentCall.cancel();
        }
    }

    @Override
    public void cancel() {
        cancelCall(currentCall);
        currentCall = null;
    }

    @Override
    public void cancel(Req req) {
        cancelCall(calls.get(req));
    }

    @Override
    public Resp request(Req req) {
        // Any exception, whether from building, executing or converting, is logged and yields null
        // instead of propagating.
        try {
            currentCall = httpClient.newCall(NetUtils.toOkRequest(req));
            calls.put(req, currentCall);
            try {
                return NetUtils.toResp(req, currentCall.execute());
            } finally {
                calls.remove(req);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "request failed | " + e.getMessage());
        }
        return null;
    }

    @Override
    public void request(final Req req, final Callback callback) {
        // With no client the callback is never invoked, neither success nor failure.
        if (this.httpClient == null) {
            return;
        }
        currentCall = httpClient.newCall(NetUtils.toOkRequest(req));
        calls.put(req, currentCall);
        currentCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(req);
                if (callback != null) {
                    // Transport failures report code 0 because no HTTP status exists.
                    callback.onFailure(req, 0, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                calls.remove(req);
                if (callback != null) {
                    callback.onResponse(req, NetUtils.toResp(req, response));
                }
            }
        });
    }
}
