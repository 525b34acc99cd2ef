// Stand-in for the WeChat SDK's request base: the id that WeChat's answer carries back.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {

    public String transaction;
}
