package com.lorriria.driverlibrary.bean;

/**
 * One J2N message from the game or one N2J reply to it; err is set when the call failed.
 */
public class ConnectionBean<T> {

    /**
     * T is the data's type, so each event can carry its own bean.
     */
    public String event;
    public T data;
    public String err;
}
