package com.lorriria.driverlibrary.bean;

/**
 * The game account that was created.
 */
public class AccountBean {

    /**
     * Null until set; nothing here checks that it is present or non-empty.
     */
    public String accountId;
}
