package com.lorriria.driverlibrary.bean;

/**
 * An image to save, as base64.
 */
public class SavePhotoBean {

    /**
     * Kept as text; getBase64 returns it without decoding.
     */
    public String base64;

    public String getBase64() {
        return base64;
    }
}
