/*
 * Setters return this, so a request is built by chaining calls; NetUtils.toOkRequest turns it into
 * an OkHttp Request.
 */
package com.vivo.speechsdk.module.api.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: a GET unless a body is given, which is sent as a POST.
 */
public class Req {

    private final String url;
    private String method = "GET";
    /**
     * Keeps insertion order; setting a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private ReqMultiBody multiBody;
    private String mediaType;

    public Req(String url) {
        this.url = url;
    }

    public Req header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Either post overwrites the method and media type but leaves the other kind of body as it
     * was; NetUtils sends the block body when both are present.
     */
    public Req post(byte[] body, String mediaType) {
        this.method = "POST";
        this.body = body;
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Uploads one block of a file.
     */
    public Req post(ReqMultiBody multiBody, String mediaType) {
        this.method = "POST";
        this.multiBody = multiBody;
        this.mediaType = mediaType;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The live map, not a copy.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public ReqMultiBody getMultiBody() {
        return multiBody;
    }

    public String getMediaType() {
        return mediaType;
    }
}
