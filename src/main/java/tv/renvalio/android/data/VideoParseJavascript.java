/*
 * What gives a video's file: its page, the script to run there, or the file's URL.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

public class VideoParseJavascript implements Serializable {
    private static final long serialVersionUID = 1L;

    private String videoId;
    private String script;
    private String videoPageUrl;
    private String videoUrl;
    private Integer sectionCount;

    public String getVideoId() {
        return videoId;
    }

    public String getScript() {
        return script;
    }

    public String getVideoPageUrl() {
        return videoPageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Integer getSectionCount() {
        return sectionCount;
    }
}
