package com.vellenia.net.bean;

/** Registration form: contact (phone or e-mail), encoded password and the code sent to it. */
public class ClientUserLoginVo {
    public String contactKey;
    public String password;
    public String code;
}
