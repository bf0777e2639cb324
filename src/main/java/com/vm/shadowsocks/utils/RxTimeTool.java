/*
 * Formats epoch milliseconds as local date and time text.
 */
package com.vm.shadowsocks.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting.
 */
public class RxTimeTool {

    /** e.g. 1700000000000 -> "2023-11-14 22:13" (local time). */
    public static String milliseconds2YYMMDDHHMMString(long milliseconds) {
        // A new SimpleDateFormat is built on each call, so calls from several threads share no
        // formatter state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }
}
