// Stand-in for okhttputils' request builders (one class for get(), postString() and delete()).
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One builder serves get(), postString() and delete(); only POST gets a body, which is empty when
 * no content was set, and DELETE is sent with no body.
 */
public class OkHttpRequestBuilder {
    private final String mMethod;
    private final Request.Builder mBuilder = new Request.Builder();
    private MediaType mMediaType = MediaType.parse("text/plain;charset=utf-8");
    private String mContent;

    public OkHttpRequestBuilder(String method) {
        mMethod = method;
    }

    public OkHttpRequestBuilder url(String url) {
        mBuilder.url(url);
        return this;
    }

    public OkHttpRequestBuilder addHeader(String name, String value) {
        mBuilder.addHeader(name, value);
        return this;
    }

    public OkHttpRequestBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public OkHttpRequestBuilder content(String content) {
        mContent = content;
        return this;
    }

    public RequestCall build() {
        RequestBody body = "POST".equals(mMethod)
                ? RequestBody.create(mMediaType, mContent == null ? "" : mContent) : null;
        return new RequestCall(mBuilder.method(mMethod, body).build());
    }
}
