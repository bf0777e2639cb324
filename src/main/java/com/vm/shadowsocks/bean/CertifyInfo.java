package com.vm.shadowsocks.bean;

/**
 * Reply of GET /v1.0/client/isCert: {"data":{"isCert":true}}.
 */
public class CertifyInfo {
    public Data data;

    public static class Data {
        public boolean isCert;
    }
}
