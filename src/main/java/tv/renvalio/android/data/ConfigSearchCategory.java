/*
 * A search category of the config.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Read from the config's JSON straight into its fields, since it has no setters; any field the
 * JSON lacks stays null and its getter returns null.
 */
public class ConfigSearchCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String desc;
    private String imageUrl;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
