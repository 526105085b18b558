package com.lorriria.driverlibrary.bean;

/**
 * A game role: created, logged in or levelled up.
 */
public class RoleLevelUpBean {

    /**
     * roleId and roleLevel are boxed Long and may be null; createTime is text.
     */
    public Long roleId;
    public String roleName;
    public String roleServer;
    public Long roleLevel;
    public String createTime;
}
