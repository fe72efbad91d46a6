/*
 * The download URLs of the videos.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.DownloadUrl;

/**
 * The answer is read whole as an array of DownloadUrl rather than page by page, since this extends
 * AbsApi and not AbsListApi.
 */
public class DownloadUrlApi extends AbsApi<DownloadUrl[]> {
    private final String[] videoIds;

    public DownloadUrlApi(String[] videoIds) {
        super("video/download_url", DownloadUrl[].class, false);
        this.videoIds = videoIds;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The whole array goes in as one value under video_ids, so several videos are asked for in
        // a single request.
        params.put("video_ids", videoIds);
    }
}
