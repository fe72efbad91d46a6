/*
 * The script and page that give a video's file.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.VideoParseJavascript;

/**
 * Though it takes an array of ids, it reads the answer as a single VideoParseJavascript.
 * WebVideoActivity sends a one-element array and takes the script from that one object.
 */
public class VideoParseJavascriptApi extends AbsApi<VideoParseJavascript> {
    private final String[] videoIds;

    public VideoParseJavascriptApi(String[] videoIds) {
        super("video/parse_javascript", VideoParseJavascript.class, false);
        this.videoIds = videoIds;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("video_ids", videoIds);
    }
}
