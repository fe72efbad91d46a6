/*
 * Makes a new user with a name and password; answers the user.
 */
package tv.renvalio.android.api;

import java.util.Map;

import tv.renvalio.android.data.User;
import tv.renvalio.peterson.api.AbsApi;

public class RegisterApi extends AbsApi<User> {
    private final String nick;
    private final String password;

    public RegisterApi(String nick, String password) {
        super("user/register", User.class, true);
        this.nick = nick;
        this.password = password;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("nick", nick);
        params.put("password", password);
    }
}
