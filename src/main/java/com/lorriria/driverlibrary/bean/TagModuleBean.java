package com.lorriria.driverlibrary.bean;

import java.util.HashMap;

/**
 * The game module last reported, with whatever keys the game sends.
 */
public class TagModuleBean extends HashMap<String, Object> {
}
