package com.vm.shadowsocks.bean;

/**
 * Reply of GET /v1.0/user: {"data":{...UserBean}}.
 */
public class UserInfo {
    public UserBean data;
}
