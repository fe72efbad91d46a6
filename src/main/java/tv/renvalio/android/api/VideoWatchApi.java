/*
 * Records that a video was watched.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;

/**
 * Sends the single video_id and reads the answer as a Boolean. getVideoId lets the caller tell
 * which video the answer was for.
 */
public class VideoWatchApi extends AbsApi<Boolean> {
    private final String videoId;

    public VideoWatchApi(String videoId) {
        super("video/watch", Boolean.class, true);
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("video_id", videoId);
    }
}
