package com.lorriria.driverlibrary.bean;

/**
 * Where the game's zip comes from: mode "zip" and the URL of its config JSON.
 */
public class ConfigUrl {

    /**
     * Both strings stay null until set; nothing here checks the value of mode.
     */
    public String mode;
    public String jsonUrl;
}
