/*
 * The ways to play the videos.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.VideoPlaySelectionItem;

/**
 * Returns one array answer covering all the ids in videoIds. playableUrlPrefixes is optional and
 * is put as null unless it was set before the request is built.
 */
public class VideoPlaySelectionApi extends AbsApi<VideoPlaySelectionItem[]> {
    private final String[] videoIds;
    private String[] playableUrlPrefixes;

    public VideoPlaySelectionApi(String[] videoIds) {
        super("video/play_selection", VideoPlaySelectionItem[].class, false);
        this.videoIds = videoIds;
    }

    /**
     * VideoPlayerActivity.getPlayableUrlPrefixes returns a single String, so it has to be passed
     * here inside a one-element array.
     */
    public void setPlayableUrlPrefixes(String[] playableUrlPrefixes) {
        this.playableUrlPrefixes = playableUrlPrefixes;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("video_ids", videoIds);
        params.put("playable_url_prefixes", playableUrlPrefixes);
    }
}
