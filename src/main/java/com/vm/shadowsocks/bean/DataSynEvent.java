package com.vm.shadowsocks.bean;

/**
 * EventBus event: a tag (Constant.EventTag) and an optional payload.
 */
public class DataSynEvent {
    private final int tag;
    private final Object obj;

    public DataSynEvent(Object obj, int tag) {
        this.obj = obj;
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public Object getObj() {
        return obj;
    }
}
