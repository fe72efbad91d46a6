/*
 * Stand-in for the Umeng SDK's log switch, which can't be had here.
 */
package com.umeng.socom;

public final class Log {
    public static boolean LOG = false;
}
