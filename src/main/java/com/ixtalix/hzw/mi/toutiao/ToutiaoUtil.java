/*
 * Declares an empty class with no fields or methods.
 */
package com.ixtalix.hzw.mi.toutiao;

public class ToutiaoUtil {
}
