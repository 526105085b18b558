package com.lorriria.driverlibrary.bean;

/**
 * Loading progress reported by the game.
 */
public class LoadingBean {

    /**
     * The ints read 0 and the texts null until set; nothing here relates cur to total.
     */
    public int total;
    public int cur;
    public String proText;
    public String tipText;
}
