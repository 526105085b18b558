package com.lorriria.driverlibrary.bean;

/**
 * A game video, by its path on the game's server.
 */
public class ModoPlayGameVideoBean {

    /**
     * Null until set; nothing here joins the path to a host.
     */
    public String path;
}
