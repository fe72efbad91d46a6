/*
 * Which platforms the app shares to by itself.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class AutoShare implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean tencentWeibo;

    public boolean isTencentWeibo() {
        return tencentWeibo;
    }
}
