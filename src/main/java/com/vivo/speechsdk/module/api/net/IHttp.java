/*
 * HTTP client surface: blocking or callback requests, and cancelling one or all of them.
 */
package com.vivo.speechsdk.module.api.net;

public interface IHttp {

    void cancel();

    void cancel(Req req);

    Resp request(Req req);

    void request(Req req, Callback callback);
}
