/*
 * Stand-in for the Umeng social SDK, which can't be had here: a message to share.
 */
package com.umeng.socialize.bean;

public class UMShareMsg {
    public String text;
}
