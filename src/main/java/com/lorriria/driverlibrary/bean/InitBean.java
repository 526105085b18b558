/*
 * Plain data holder for an initialization response: a url string plus a nested DataBean of
 * settings. Every field is public, so it can be read directly or through its getter and setter.
 */
package com.lorriria.driverlibrary.bean;

public class InitBean {

    public String url;
    public DataBean data;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * DataBean is a non-static inner class, so each instance belongs to an enclosing InitBean, and
     * code outside InitBean needs an InitBean instance to create one.
     */
    public class DataBean {

        public String app_load_page_url;
        /**
         * A primitive boolean, so it reads false when never set, while the other five fields read
         * null.
         */
        public boolean rmBlackBorder;
        public String params;
        public NativeConfig nativeConfig;
        public String agreementUrl;
        public ConfigUrl configUrl;

        public String getAgreementUrl() {
            return agreementUrl;
        }

        public void setAgreementUrl(String agreementUrl) {
            this.agreementUrl = agreementUrl;
        }

        public NativeConfig getNativeConfig() {
            return nativeConfig;
        }

        public void setNativeConfig(NativeConfig nativeConfig) {
            this.nativeConfig = nativeConfig;
        }

        public ConfigUrl getConfigUrl() {
            return configUrl;
        }

        public void setConfigUrl(ConfigUrl configUrl) {
            this.configUrl = configUrl;
        }

        public String getParams() {
            return params;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public boolean isRmBlackBorder() {
            return rmBlackBorder;
        }

        public void setRmBlackBorder(boolean rmBlackBorder) {
            this.rmBlackBorder = rmBlackBorder;
        }

        public String getApp_load_page_url() {
            return app_load_page_url;
        }

        public void setApp_load_page_url(String app_load_page_url) {
            this.app_load_page_url = app_load_page_url;
        }

    }
}
