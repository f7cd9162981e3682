/*
 * Converts between the module's Req and Resp and OkHttp's Request and Response.
 */
package com.vivo.speechsdk.module.net.utils;

import com.vivo.speechsdk.module.api.net.Req;
import com.vivo.speechsdk.module.api.net.Resp;
import com.vivo.speechsdk.module.net.http.MultiRequestBody;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetUtils {

    /**
     * A Req that carries a ReqMultiBody uploads that block of the file; one with a byte body sends
     * those bytes.
     */
    public static Request toOkRequest(Req req) {
        Request.Builder builder = new Request.Builder().url(req.getUrl());
        for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
            // header replaces any earlier value of the same name; Req's map already holds each
            // name once.
            builder.header(header.getKey(), header.getValue());
        }
        // Stays null for a GET, which OkHttp requires of that method.
        RequestBody body = null;
        if (req.getMultiBody() != null) {
            body = new MultiRequestBody(req.getMultiBody(), req.getMediaType());
        } else if (req.getBody() != null) {
            // MediaType.parse gives null for a malformed type, and the body is then sent without a
            // Content-Type.
            body = RequestBody.create(MediaType.parse(req.getMediaType()), req.getBody());
        }
        return builder.method(req.getMethod(), body).build();
    }

    /**
     * Reads the whole body, which closes the response.
     */
    public static Resp toResp(Req req, Response response) throws IOException {
        ResponseBody body = response.body();
        // Each header name maps to every value it carried; the body is null only when OkHttp gives
        // none.
        return new Resp(response.code(), response.headers().toMultimap(), body == null ? null : body.string());
    }

    /**
     * The url without its query, which may carry keys and tokens.
     */
    public static String formatForLog(String url) {
        int query = url.indexOf('?');
        // e.g. a/b?k=1 gives a/b; a url without ? comes back unchanged.
        return query < 0 ? url : url.substring(0, query);
    }
}
