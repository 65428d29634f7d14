/*
 * Reports a request's outcome by id, with response text only on success.
 */
package com.vellenia.backstage;

public interface DataCallBack {

    void onCallBackSuccessed(int id, String response);

    void onCallBackFailed(int id);
}
