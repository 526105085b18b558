package com.lorriria.driverlibrary.bean;

/**
 * The signed-in player, sent to the game after sign-in.
 */
public class Userinfo {

    public String uid;
    public String sessionId;
    public String nikename;

    /**
     * The setters store values as given, with no null or empty checks.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setNikename(String nikename) {
        this.nikename = nikename;
    }
}
