/*
 * An app that URLs with a prefix need, and where to install it.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class AppInstallConfigItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String message;
    private String urlPrefix;
    private String installUrl;

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getInstallUrl() {
        return installUrl;
    }
}
