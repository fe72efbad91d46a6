/*
 * Binds a third-party account to the signed-in user; answers the user.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.User;

/**
 * Sends t and usid, which are fixed at construction, along with nick and extraInfo, which are
 * optional and set through their setters. The getters let a caller that holds the call read back
 * which account it was for.
 */
public class BindThirdPartyApi extends AbsApi<User> {
    private final int t;
    private final String usid;
    private String nick;
    private String extraInfo;

    public BindThirdPartyApi(int t, String usid) {
        super("user/bind_third_party", User.class, true);
        this.t = t;
        this.usid = usid;
    }

    public int getT() {
        return t;
    }

    public String getUsid() {
        return usid;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("t", t);
        params.put("usid", usid);
        // nick and extraInfo stay null unless their setters ran before the request is built, and
        // put is then called with null for those keys.
        params.put("nick", nick);
        params.put("extra_info", extraInfo);
    }
}
