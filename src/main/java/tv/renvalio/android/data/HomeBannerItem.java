/*
 * A banner of the home tabs.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Filled only from JSON, field by field, as it has no setters; a field the JSON lacks stays null,
 * and tab is the value that ties the banner to a home tab.
 */
public class HomeBannerItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tab;
    private String title;
    private String imageUrl;
    private String url;

    public String getTab() {
        return tab;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
