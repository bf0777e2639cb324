package com.vm.shadowsocks.bean;

/**
 * Reply of GET /v1.0/client/locationSync: {"data":{"isSync":true}}.
 */
public class LocationSyncInfo {
    public Data data;

    public static class Data {
        public boolean isSync;
    }
}
