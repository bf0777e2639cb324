/*
 * Shows short toasts on the application context from any thread, moving the call to the main
 * thread when needed.
 */
package com.vm.shadowsocks.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.vm.shadowsocks.STProxyApp;

/**
 * Short toasts on the application context; callable from any thread.
 */
public class RxToast {

    public static void custom(final String text) {
        // On the main thread the toast shows at once; from any other thread it is posted to a
        // main-looper Handler, since Toast needs a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(STProxyApp.getContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(STProxyApp.getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
