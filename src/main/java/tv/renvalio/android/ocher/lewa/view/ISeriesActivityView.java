/*
 * Callbacks a series screen implements to show a series and its brief comment tags, report a
 * watched video, and supply a bitmap.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.graphics.Bitmap;

import java.util.List;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;

public interface ISeriesActivityView {
    String getGAPrefix();
    void showSeries(Series series);
    void videoWatched(Series series, String reason);
    void showBriefCommentTags(List<SeriesTag> tags);
    Bitmap getBitmapFromImage();
}
