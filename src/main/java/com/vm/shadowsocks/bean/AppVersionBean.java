/*
 * Holds the parsed upgrade reply. The outer object only wraps one Bean, and neither class has
 * setters or constructor arguments, so each field stays null until it is filled.
 */
package com.vm.shadowsocks.bean;

/**
 * Reply of GET /v1.0/client/version: {"data":{"version","versionCode","force","downloadUrl","tips"}}.
 */
public class AppVersionBean {
    private Bean data;

    public Bean getData() {
        return data;
    }

    /**
     * The latest published version; force "1" means the upgrade is mandatory.
     */
    public static class Bean {
        private String version;
        private String versionCode;
        /**
         * force, like versionCode, is a String, so checking for a mandatory upgrade means
         * comparing text with "1", not a number.
         */
        private String force;
        private String downloadUrl;
        private String tips;

        public String getVersion() {
            return version;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public String getForce() {
            return force;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getTips() {
            return tips;
        }
    }
}
