package com.lorriria.driverlibrary.bean;

/**
 * What the game asks to share.
 */
public class ModoShareBean {

    /**
     * id is a boxed Integer, so unlike an int it can be null.
     */
    public Integer id;
    public String name;
}
