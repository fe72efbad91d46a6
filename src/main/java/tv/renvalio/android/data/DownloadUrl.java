/*
 * Where a video's files are downloaded from, one URL a section.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

public class DownloadUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private String videoId;
    private List<String> urls;

    public String getVideoId() {
        return videoId;
    }

    public List<String> getUrls() {
        return urls;
    }
}
