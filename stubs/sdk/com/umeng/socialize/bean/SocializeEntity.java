/*
 * Stand-in for the Umeng social SDK, which can't be had here: what a share was made for.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
    private final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
