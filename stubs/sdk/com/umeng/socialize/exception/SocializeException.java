/*
 * Stand-in for the Umeng social SDK, which can't be had here: a failed sign-in or share.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
    public SocializeException(String message) {
        super(message);
    }
}
