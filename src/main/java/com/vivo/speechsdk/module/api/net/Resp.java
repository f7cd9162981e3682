/*
 * Immutable result of a finished request: status code, header multimap and the whole body as text,
 * which NetUtils.toResp leaves null when the response carries no body.
 */
package com.vivo.speechsdk.module.api.net;

import java.util.List;
import java.util.Map;

public class Resp {

    private final int code;
    private final Map<String, List<String>> headers;
    private final String body;

    public Resp(int code, Map<String, List<String>> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
