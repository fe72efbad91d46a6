/*
 * Unbinds the signed-in user's third-party account of a type; answers the user.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.User;

public class UnbindThirdPartyApi extends AbsApi<User> {
    private int t;

    public UnbindThirdPartyApi() {
        super("user/unbind_third_party", User.class, true);
    }

    public void setT(int t) {
        this.t = t;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("t", t);
    }
}
