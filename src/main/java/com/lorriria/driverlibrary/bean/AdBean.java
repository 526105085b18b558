package com.lorriria.driverlibrary.bean;

/**
 * The data of a modoPlayVideo message; nothing in it is read.
 */
public class AdBean {
}
