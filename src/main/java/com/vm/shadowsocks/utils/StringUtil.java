package com.vm.shadowsocks.utils;

import java.util.regex.Pattern;

/**
 * String helpers: phone numbers and dates.
 */
public class StringUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** A mainland mobile number: 11 digits starting 13..19. */
    public static boolean isMobilPhone(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }

    /** "13812345678" -> "138****5678"; other text is returned as it is ("" for null). */
    public static String hidePhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** Epoch milliseconds as "yyyy-MM-dd HH:mm" (local time). */
    public static String formatTimestamp(long milliseconds) {
        return RxTimeTool.milliseconds2YYMMDDHHMMString(milliseconds);
    }
}
