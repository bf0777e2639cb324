/*
 * Holds the proxy account returned at login. Of all its fields only password has a setter, so it
 * is the one value code can replace after parsing; everything else is read-only.
 */
package com.vm.shadowsocks.bean;

import java.util.List;

/**
 * Reply of POST /v1.0/client/user: the proxy account with its token.
 */
public class UserLoginBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String username;
        private String password;
        private String token;
        /** Package version: "1" 普通版, "2" 专享版, "3" 独享版. */
        private String version;
        /**
         * usingCount and usageCount are primitives and read 0 when absent, unlike the object
         * fields, which read null.
         */
        private int usingCount;
        private int usageCount;
        /** Expiry, epoch milliseconds. */
        private long dateOfflineForClient;
        /**
         * locationList is null, not empty, until filled, so check it before iterating.
         */
        private List<Integer> locationList;
        private GameInfo gameInfo;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getToken() {
            return token;
        }

        public String getVersion() {
            return version;
        }

        public int getUsingCount() {
            return usingCount;
        }

        public int getUsageCount() {
            return usageCount;
        }

        public long getDateOfflineForClient() {
            return dateOfflineForClient;
        }

        public List<Integer> getLocationList() {
            return locationList;
        }

        public GameInfo getGameInfo() {
            return gameInfo;
        }
    }

    /**
     * The game a version "2" account is bound to.
     */
    public static class GameInfo {
        /**
         * A primitive int, so an unset game id reads as 0 rather than null.
         */
        public int id;
    }
}
