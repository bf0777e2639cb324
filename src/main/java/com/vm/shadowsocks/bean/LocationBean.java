package com.vm.shadowsocks.bean;

import java.util.List;

/**
 * Reply of GET /v1.0/location (and /v1.0/location/game): provinces, each with its cities.
 */
public class LocationBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * A province (pid 0) or a city (pid = its province id). isChecked is local UI state.
     */
    public static class DataBean {
        private int id;
        private int pid;
        private String name;
        private int isEnable;
        private List<DataBean> cities;
        public boolean isChecked;

        public int getId() {
            return id;
        }

        public int getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public int getIsEnable() {
            return isEnable;
        }

        public List<DataBean> getCities() {
            return cities;
        }
    }
}
