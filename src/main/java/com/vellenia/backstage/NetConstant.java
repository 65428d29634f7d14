/*
 * Shared constants for the network layer: endpoints, request method names, the product id sent
 * with account requests, and the Message.what codes that GetNetData posts to handlers.
 */
package com.vellenia.backstage;

public interface NetConstant {


    String HOST_URL = "https://api.healthapp.example/";

    String APP_VERSION_URL = "https://api.healthapp.example/appVersion/lastVersion?productId=YOUR_PRODUCT_ID";
    String GET = "get";
    String POST = "post";
    int CODESUCCESS = 1;


    int GETUSERINFO = 2;
    int SELFMESSAGE = 3;
    int ADDMEMBERS = 4;
    int FINALMEASUREMENT = 5;//最新一条测量
    int GETCURRENTUSER = 6;//获取逻辑用户列表
    int GETOVERALLDATA = 8;//所有测量
    int ERRORHANDLING = 9;//错误处理
    int SUCCESSFULLYPROCESSED = 10;//成功处理
    int LOGINAGAIN = 11;
    int DELECTMEMBERS = 7;
    long PRODUCT_ID = 1386974290075062273L;



}
