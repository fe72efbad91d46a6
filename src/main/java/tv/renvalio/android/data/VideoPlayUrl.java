/*
 * A playable URL of a video, in sections.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoPlayUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private Integer sectionCount;

    public String getUrl() {
        return url;
    }

    public Integer getSectionCount() {
        return sectionCount;
    }
}
