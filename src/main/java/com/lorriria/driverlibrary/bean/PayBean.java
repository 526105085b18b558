/*
 * Holds one order as public fields with read-only getters, and nothing here checks the values.
 * amount is text while vip, balance and lv are ints, so any field left unset stays 0 or null.
 */
package com.lorriria.driverlibrary.bean;

/**
 * An order from the game.
 */
public class PayBean {

    public String cpOrderId;
    public String amount;
    public String cpUserInfo;
    public int vip;
    public int balance;
    public int lv;
    public String roleName;
    public String roleId;
    public String serverName;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCpUserInfo() {
        return cpUserInfo;
    }

    public int getVip() {
        return vip;
    }

    public int getBalance() {
        return balance;
    }

    public int getLv() {
        return lv;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerName() {
        return serverName;
    }
}
