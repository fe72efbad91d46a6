/*
 * Stand-in for the Umeng social SDK, which can't be had here: the outcome of a share to several platforms.
 */
package com.umeng.socialize.bean;

public class MultiStatus {
    private final int status;

    public MultiStatus(int status) {
        this.status = status;
    }
}
