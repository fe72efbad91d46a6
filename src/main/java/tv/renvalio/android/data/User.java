/*
 * A user of the app.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * Read only from JSON, with no setters; token and thirdPartyAccounts, like every field, are null
 * when the JSON leaves them out.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String nick;
    private String avatarUrl;
    private String token;
    private List<ThirdPartyAccount> thirdPartyAccounts;

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getToken() {
        return token;
    }

    /**
     * The list itself is returned, so a change made to it changes this user.
     */
    public List<ThirdPartyAccount> getThirdPartyAccounts() {
        return thirdPartyAccounts;
    }
}
