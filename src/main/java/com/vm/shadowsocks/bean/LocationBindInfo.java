/*
 * Wraps the bound city ids; both data and locationBind are null until filled, so check each before
 * iterating.
 */
package com.vm.shadowsocks.bean;

import java.util.List;

/**
 * Reply of GET /v1.0/client/locationBind: {"data":{"locationBind":[cityId,...]}}.
 */
public class LocationBindInfo {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<Integer> locationBind;
    }
}
