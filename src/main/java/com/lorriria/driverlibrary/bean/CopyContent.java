package com.lorriria.driverlibrary.bean;

/**
 * Text for the clipboard.
 */
public class CopyContent {

    /**
     * Null until set, and stored as given with no trimming.
     */
    public String content;
}
