package com.lorriria.driverlibrary.bean;

import java.util.HashMap;

/**
 * The game layers last reported, with whatever keys the game sends.
 */
public class TagLayerBean extends HashMap<String, Object> {
}
