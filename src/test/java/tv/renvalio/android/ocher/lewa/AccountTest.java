/*
 * Robolectric tests that drive the login, register and settings screens by clicking their views.
 * They check toasts, AccountManager state, stored preferences and started activities. Each test
 * starts from AppTestSupport.freshApp(), and background work is awaited with waitUntil on a
 * condition. The login helper fills both fields, clicks login and waits until any toast appears,
 * so it returns once the login outcome has been shown.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.app.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private LoginActivity login(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) activity.findViewById(R.id.pwd_edittext)).setText(password);
        activity.findViewById(R.id.LoginBtn).performClick();
        // Waits for any toast, not a particular one, so a toast left from an earlier step would
        // end the wait at once.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void loginRefusesAWrongPasswordAndKeepsTheRightOneAcrossARestart() throws Exception {
        login("lihua", "wrong");
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isLogin());

        // Needed before the second login; otherwise the helper's wait would see the first login's
        // toast and return before the new answer.
        ShadowToast.reset();
        LoginActivity activity = login("lihua", "secret1");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A successful login closes the login screen.
        assertTrue(activity.isFinishing());

        // the app starts again: the account is read back from the database
        java.lang.reflect.Field f = AccountManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Nulling the static field makes initManagers build a new AccountManager, so the checks
        // below cannot pass from the old in-memory session.
        f.set(null, null);
        OcherUtils.initManagers(activity);
        assertEquals("lihua", AccountManager.getInstance().getNick());
        // The third-party account under key 1 must come back too, not just the user's nick.
        assertEquals("李华微博", AccountManager.getInstance().getThirdPartyAccount(1).getNick());
    }

    @Test
    public void thirdPartyLoginSignsInTheBoundUser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.sinaLoginBtn).performClick();
        // No toast is awaited here; the test waits until the AccountManager reports a signed-in
        // user.
        waitUntil(() -> AccountManager.getInstance().isLogin());
        assertEquals("lihua", AccountManager.getInstance().getNick());
    }

    @Test
    public void registerRefusesBadInputThenSignsInTheNewUser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.RegisterBtn).performClick();
        // The register screen is started for a result. The test takes that intent and builds the
        // activity itself, because Robolectric only records the start.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        ((EditText) register.findViewById(R.id.name_edittext)).setText("newbie");
        // Only the name is filled, so the empty-field toast is expected.
        register.findViewById(R.id.RegisterBtn).performClick();
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.pwd_edittext)).setText("pw1");
        ((EditText) register.findViewById(R.id.pwd_edittext_again)).setText("pw2");
        // The two passwords differ, so the mismatch toast is expected.
        register.findViewById(R.id.RegisterBtn).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.pwd_edittext_again)).setText("pw1");
        register.findViewById(R.id.RegisterBtn).performClick();
        // Matching passwords let registration finish the screen once its work completes.
        waitUntil(register::isFinishing);

        // Delivers the register screen's result back to login as the system would. Login then
        // signs the new user in.
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        waitUntil(() -> AccountManager.getInstance().isLogin());
        assertEquals("newbie", AccountManager.getInstance().getNick());
    }

    @Test
    public void settingsBindsAThirdPartyAccountSwitches3GAndLogsOut() {
        login("wangfang", "secret2");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("wangfang", ((TextView) settings.findViewById(R.id.UserName)).getText().toString());
        settings.findViewById(R.id.QQSpaceSNS).performClick();
        // Binding runs in the background, so the test waits for account 2 to appear before reading
        // the state label.
        waitUntil(() -> AccountManager.getInstance().getThirdPartyAccount(2) != null);
        assertEquals("QQ新朋友", ((TextView) settings.findViewById(R.id.QQSpaceState)).getText().toString());

        settings.findViewById(R.id.WifiIcon).performClick();
        android.app.AlertDialog warning = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the warning dialog. Idling the main looper runs any posted work before the "3G"
        // flag is read from the "Setting" preferences.
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(settings.getSharedPreferences("Setting", 0).getBoolean("3G", false));

        settings.findViewById(R.id.LogoutLine).performClick();
        // Logout takes effect at once, with no wait, and the name label returns to its signed-out
        // text.
        assertFalse(AccountManager.getInstance().isLogin());
        assertEquals("点击登录", ((TextView) settings.findViewById(R.id.UserName)).getText().toString());
    }

    @Test
    public void settingsClearsTheCacheAndSharesTheApp() {
        tv.renvalio.android.data.CachedData cached = new tv.renvalio.android.data.CachedData();
        cached.setData(new java.util.ArrayList<String>());
        cached.setUpdatedAt(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        cached.save(tv.renvalio.android.data.DataMgr.getInstance(), "Home.SearchTab.ConfigCategory");
        settings.findViewById(R.id.ClearCache).performClick();
        // Clearing is awaited until the saved key reads back as null.
        waitUntil(() -> tv.renvalio.android.data.CachedData.readFromDatabase("Home.SearchTab.ConfigCategory") == null);

        settings.findViewById(R.id.ShareToFriend).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The first entry of the shared list must hold the expected share text.
        assertEquals("qzone: 我在用星河看视频，推荐给你！",
                com.umeng.socialize.controller.UMSocialService.getShared().get(0));

        settings.findViewById(R.id.Copyright).performClick();
        assertEquals(PageActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
