package com.vm.shadowsocks.bean;

/**
 * A heartbeat reply of the message socket: {"code":"400"} offline, {"code":"408"} expired.
 */
public class WebSocketBean {
    private String code;

    public String getCode() {
        return code;
    }
}
