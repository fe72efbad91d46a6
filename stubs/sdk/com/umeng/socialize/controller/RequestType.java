/*
 * Stand-in for the Umeng social SDK, which can't be had here: the kind of service asked for.
 */
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
