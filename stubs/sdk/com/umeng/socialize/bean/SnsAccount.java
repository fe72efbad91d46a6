/*
 * Stand-in for the Umeng social SDK, which can't be had here: a user's account on one platform.
 */
package com.umeng.socialize.bean;

public class SnsAccount {
    private final String platform;
    private final String usid;
    private final String userName;
    private final String accountIconUrl;
    private final String gender;

    public SnsAccount(String platform, String usid, String userName, String accountIconUrl, String gender) {
        this.platform = platform;
        this.usid = usid;
        this.userName = userName;
        this.accountIconUrl = accountIconUrl;
        this.gender = gender;
    }

    public String getAccount_icon_url() {
        return accountIconUrl;
    }

    public String getGender() {
        return gender;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserName() {
        return userName;
    }

    public String getUsid() {
        return usid;
    }

    @Override
    public String toString() {
        return "{platform=" + platform + ", usid=" + usid + ", userName=" + userName + "}";
    }
}
