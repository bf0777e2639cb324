package com.vm.shadowsocks.bean;

/**
 * WeChat pay parameters in the 402 reply of POST /v1.0/package/order/renew.
 */
public class WXPayBean {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String packageValue;
    public String sign;
}
