/*
 * Mutable holder for one app: label and icon are for display, and the package name is the key.
 * AppProxyManager matches and saves entries by pkgName alone, so entries read back from
 * preferences have no label or icon.
 */
package com.vm.shadowsocks.core;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the per-app proxy list shows and keeps it.
 */
public class AppInfo {
    private String appLabel;
    private Drawable appIcon;
    private String pkgName;

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
