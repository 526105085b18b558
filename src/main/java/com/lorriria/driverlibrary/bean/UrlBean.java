package com.lorriria.driverlibrary.bean;

/**
 * A web address.
 */
public class UrlBean {

    /**
     * Null until set; nothing here checks its scheme or form.
     */
    public String url;
}
