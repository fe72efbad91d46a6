/*
 * An image of a series or tag.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }
}
