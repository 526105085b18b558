package com.lorriria.driverlibrary.bean;

/**
 * The data of an evaluate message; nothing in it is read.
 */
public class EvaluateScoreBean {
}
