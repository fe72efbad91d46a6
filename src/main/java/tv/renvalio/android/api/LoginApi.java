/*
 * Signs in by name and password; answers the user.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.User;

/**
 * Sends nick and password as given. Only nick has a getter, so a caller can read back which name
 * the answer belongs to.
 */
public class LoginApi extends AbsApi<User> {
    private final String nick;
    private final String password;

    public LoginApi(String nick, String password) {
        super("user/login", User.class, true);
        this.nick = nick;
        this.password = password;
    }

    public String getNick() {
        return nick;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // Both values are put exactly as the constructor received them, with nothing trimmed or
        // checked here.
        params.put("nick", nick);
        params.put("password", password);
    }
}
