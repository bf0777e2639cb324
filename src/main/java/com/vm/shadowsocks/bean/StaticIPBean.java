package com.vm.shadowsocks.bean;

/**
 * A line of the static-IP history. Two entries are the same line when hostId and lineId match.
 */
public class StaticIPBean {
    public int hostId;
    public int lineId;
    public String ipName;
    public String date;
    public String desc;
    public int checked;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StaticIPBean)) {
            return false;
        }
        StaticIPBean other = (StaticIPBean) o;
        return hostId == other.hostId && lineId == other.lineId;
    }

    @Override
    public int hashCode() {
        return 31 * hostId + lineId;
    }
}
