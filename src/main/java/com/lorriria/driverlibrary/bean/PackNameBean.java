package com.lorriria.driverlibrary.bean;

/**
 * An app, by its package name.
 */
public class PackNameBean {

    /**
     * Null until set; the name is not checked against installed apps.
     */
    public String packageName;
}
