/*
 * Declares the two operations series screens implement: loading a series and playing videos.
 */
package tv.renvalio.android.ocher.lewa.view;

import tv.renvalio.android.app.BaseActivity;

public abstract class AbsSeriesActivity extends BaseActivity {
    public abstract void loadSeries(String seriesId);
    public abstract void requestForVideoPlay(String videoIds[], int startPosition);
}
