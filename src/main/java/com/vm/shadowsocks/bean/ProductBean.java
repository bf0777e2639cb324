package com.vm.shadowsocks.bean;

import java.util.List;

/**
 * Reply of GET /v1.0/stProduct: one block per package version, each with its products.
 */
public class ProductBean {
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private int version;
        private List<Item> productList;

        public int getVersion() {
            return version;
        }

        public List<Item> getProductList() {
            return productList;
        }

        /**
         * A product: duration in days, unit price, status 1 = on sale. focus is local UI state.
         */
        public static class Item {
            private int id;
            private String name;
            private int duration;
            private float price;
            private int status;
            private boolean focus;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public int getDuration() {
                return duration;
            }

            public float getPrice() {
                return price;
            }

            public int getStatus() {
                return status;
            }

            public void setFocus(boolean focus) {
                this.focus = focus;
            }
        }
    }
}
