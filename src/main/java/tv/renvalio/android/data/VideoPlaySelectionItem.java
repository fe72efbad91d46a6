/*
 * One way to play a video: a page, an app or a file.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlaySelectionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String videoId;
    private String name;
    private String icon;
    private String url;

    public String getVideoId() {
        return videoId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
