package com.lorriria.driverlibrary.bean;

/**
 * Turns the debug console on or off.
 */
public class ConsoleBean {

    /**
     * Off unless set, since a boolean field starts as false.
     */
    public boolean enabled;
}
