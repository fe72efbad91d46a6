/*
 * The signed-in user. The account is kept as a setting, so it survives a restart, and its token
 * goes with every API call while it is signed in.
 */
package tv.renvalio.android.app;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.ThirdPartyAccount;
import tv.renvalio.android.data.User;
import tv.renvalio.peterson.network.NetworkMgr;

public final class AccountManager {
    private static final String SETTING_KEY = "Account.User";

    private static AccountManager instance;

    private User user;

    public static synchronized void init() {
        if (instance == null) {
            instance = new AccountManager();
            Setting setting = DataMgr.getInstance().getSetting(SETTING_KEY);
            if (setting != null && setting.getListValue() != null && !setting.getListValue().isEmpty()) {
                instance.setUser((User) setting.getListValue().get(0));
            }
        }
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public String getAvatarUrl() {
        return user == null ? null : user.getAvatarUrl();
    }

    public String getNick() {
        return user == null ? null : user.getNick();
    }

    /**
     * The user's account on the third-party platform of the type (1 Sina, 2 QQ, 3 Tencent), or
     * null when it isn't bound.
     */
    public ThirdPartyAccount getThirdPartyAccount(int type) {
        if (user == null || user.getThirdPartyAccounts() == null) {
            return null;
        }
        for (ThirdPartyAccount account : user.getThirdPartyAccounts()) {
            if (account.getT() == type) {
                return account;
            }
        }
        return null;
    }

    public String getUserId() {
        return user == null ? "" : user.getId();
    }

    public boolean isLogin() {
        return user != null;
    }

    public void login(User user) {
        setUser(user);
        List<User> stored = new ArrayList<User>();
        stored.add(user);
        DataMgr.getInstance().updateSetting(new Setting(SETTING_KEY, stored));
    }

    public void logout() {
        setUser(null);
        DataMgr.getInstance().updateSetting(new Setting(SETTING_KEY, new ArrayList<User>()));
    }

    private void setUser(User user) {
        this.user = user;
        NetworkMgr.setUserToken(user == null ? null : user.getToken());
    }
}
