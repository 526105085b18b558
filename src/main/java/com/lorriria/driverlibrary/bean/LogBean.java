package com.lorriria.driverlibrary.bean;

/**
 * A log line from the game.
 */
public class LogBean {

    /**
     * Both are null until set; logLvl is free text, not an enum.
     */
    public String logLvl;
    public String text;
}
