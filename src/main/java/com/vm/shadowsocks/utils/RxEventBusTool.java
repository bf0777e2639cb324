/*
 * Wraps the default EventBus. Registration and unregistration are each guarded by isRegistered, so
 * calling them twice does nothing extra. Each post wraps the payload and its tag in a
 * DataSynEvent.
 */
package com.vm.shadowsocks.utils;

import com.vm.shadowsocks.bean.DataSynEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus helpers: events are DataSynEvent(obj, tag) with tags of Constant.EventTag.
 */
public class RxEventBusTool {

    /**
     * EventBus throws when a subscriber registers twice, so the check lets callers register on
     * every start.
     */
    public static void registerEventBus(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unRegisterEventBus(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Posts an event without payload. */
    public static void sendEvents(int tag) {
        sendEvents(null, tag);
    }

    /**
     * Subscribers tell events apart by tag. obj may be null, as the one-argument form sends.
     */
    public static void sendEvents(Object obj, int tag) {
        EventBus.getDefault().post(new DataSynEvent(obj, tag));
    }
}
