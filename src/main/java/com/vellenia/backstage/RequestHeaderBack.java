/*
 * Callback pair: one receives a request header string, the other an error message.
 */
package com.vellenia.backstage;

public interface RequestHeaderBack {
    void getRequestHeader(String requestHeader);
    void RequesterrorBack(String message);
}
