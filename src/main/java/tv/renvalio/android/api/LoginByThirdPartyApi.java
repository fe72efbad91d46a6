/*
 * Signs in by a bound third-party account; answers the user.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.User;

/**
 * The third-party counterpart of LoginApi. t and usid are fixed at construction and sent as they
 * are, and the getters let the caller that holds the call read them back.
 */
public class LoginByThirdPartyApi extends AbsApi<User> {
    private final int t;
    private final String usid;

    public LoginByThirdPartyApi(int t, String usid) {
        super("user/login_by_third_party", User.class, true);
        this.t = t;
        this.usid = usid;
    }

    public int getT() {
        return t;
    }

    public String getUsid() {
        return usid;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("t", t);
        params.put("usid", usid);
    }
}
