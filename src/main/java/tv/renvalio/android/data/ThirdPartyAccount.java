/*
 * A user's account on a third-party platform (t: 1 Sina, 2 QQ, 3 Tencent).
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class ThirdPartyAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private int t;
    private String usid;
    private String nick;

    public int getT() {
        return t;
    }

    public String getNick() {
        return nick;
    }
}
