package com.vm.shadowsocks;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the context-free utils (RxSharedPreferencesUtil,
 * RxToast).
 */
public class STProxyApp extends Application {

    private static STProxyApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The running application's context.
     */
    public static Context getContext() {
        if (instance == null) {
            throw new IllegalStateException("STProxyApp not created yet");
        }
        return instance;
    }
}
