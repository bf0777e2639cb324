/*
 * Read-only holder of the assigned proxy line: getData() returns the nested Data, and each getter
 * returns its field unchanged. The int fields default to 0 and the String fields to null until
 * they are filled, so a port of 0 means no port was given.
 */
package com.vm.shadowsocks.bean;

/**
 * Reply of GET /v1.0/client/ip: the assigned proxy IP. Root mode uses addr/port/username/password
 * (socks5), no-root mode addr/ssPort/encryption/ssPassword (encrypted proxy).
 */
public class ClientIpBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int id;
        private String ipName;
        private String addr;
        /**
         * hostId with lineId names a line; StaticIPBean counts two history entries as the same
         * line exactly when both values match.
         */
        private int hostId;
        private int lineId;
        private int port;
        private String username;
        private String password;
        private int ssPort;
        private String encryption;
        private String ssPassword;
        /**
         * location and the two counters are plain ints with no meaning applied here; callers must
         * interpret them.
         */
        private int location;
        private int usingCount;
        private int usageCount;

        public int getId() {
            return id;
        }

        public String getIpName() {
            return ipName;
        }

        public String getAddr() {
            return addr;
        }

        public int getHostId() {
            return hostId;
        }

        public int getLineId() {
            return lineId;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getSsPort() {
            return ssPort;
        }

        public String getEncryption() {
            return encryption;
        }

        public String getSsPassword() {
            return ssPassword;
        }

        public int getLocation() {
            return location;
        }

        public int getUsingCount() {
            return usingCount;
        }

        public int getUsageCount() {
            return usageCount;
        }
    }
}
