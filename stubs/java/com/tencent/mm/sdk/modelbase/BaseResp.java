// Stand-in for the WeChat SDK's answer: how the request ended (0 is success) and the request's id.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;

    public String transaction;
}
