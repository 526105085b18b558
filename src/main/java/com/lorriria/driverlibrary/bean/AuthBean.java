package com.lorriria.driverlibrary.bean;

/**
 * Whether the player is certified.
 */
public class AuthBean {

    /**
     * A new instance reads false, meaning not certified, until it is set.
     */
    public boolean isAuth;
}
