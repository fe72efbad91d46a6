/*
 * Stand-in for the Umeng social SDK, which can't be had here: the signed-in user with the accounts that are
 * signed in.
 */
package com.umeng.socialize.bean;

import java.util.List;

public class SocializeUser {
    public List<SnsAccount> accounts;
}
