package com.lorriria.driverlibrary.bean;

/**
 * A modoPay message, its data read as an order.
 */
public class PayConnectionBean {

    /**
     * Same fields as ConnectionBean, with data fixed to PayBean instead of a type parameter.
     */
    public String event;
    public PayBean data;
    public String err;
}
