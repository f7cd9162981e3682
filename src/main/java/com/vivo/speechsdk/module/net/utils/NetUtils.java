package com.vivo.speechsdk.module.net.utils;

import com.vivo.speechsdk.module.api.net.Req;
import com.vivo.speechsdk.module.api.net.Resp;
import com.vivo.speechsdk.module.net.http.MultiRequestBody;

import d0.c0_2;
import d0.d0_2;
import d0.e0_2;
import d0.f0_2;
import d0.y_2;

import java.util.Map;

public class NetUtils {

    /**
     * A Req that carries a ReqMultiBody uploads that block of the file; one with a byte body sends
     * those bytes.
     */
    public static c0_2 toOkRequest(Req req) {
        c0_2.a_2 builder = new c0_2.a_2().url(req.getUrl());
        for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        d0_2 body = null;
        if (req.getMultiBody() != null) {
            body = new MultiRequestBody(req.getMultiBody(), req.getMediaType());
        } else if (req.getBody() != null) {
            body = d0_2.create(y_2.g(req.getMediaType()), req.getBody());
        }
        return builder.method(req.getMethod(), body).build();
    }

    /**
     * Reads the whole body, which closes the response.
     */
    public static Resp toResp(Req req, e0_2 response) {
        f0_2 body = response.h();
        return new Resp(response.K(), response.Q().toMultimap(), body == null ? null : body.M());
    }

    /**
     * The url without its query, which may carry keys and tokens.
     */
    public static String formatForLog(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
