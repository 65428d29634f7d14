/*
 * Request body object serialized by Gson, with one member nested under the key clientUserInfo.
 * Gson leaves out null fields by default, but productId is a primitive long, so it is always
 * written, as 0 when never set.
 */
package com.vellenia.backstage.entity;

/** Account or member request model; Gson writes its fields under these names. */
public class ClientUser {
    private String phone;
    private String password;
    private String code;
    /**
     * No getter: only serialization reads it.
     */
    private long productId;
    private clientUserInfo clientUserInfo;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public clientUserInfo getClientUserInfo() {
        return clientUserInfo;
    }

    public void setClientUserInfo(clientUserInfo clientUserInfo) {
        this.clientUserInfo = clientUserInfo;
    }
}
