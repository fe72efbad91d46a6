/*
 * Shows Series rows with a name, up to four tag names, a follow count and an image. Tapping a row
 * opens SeriesActivity with the series and logs its position under the given prefix.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

/**
 * Adapter for series lists that HHApiListLoader fills through setListData. It draws each row from
 * the series at that position and stores the series and position on the row view for one shared
 * click listener.
 */
public class SeriesAdapter extends ImageAdapter implements IHHListAdapter<Series> {
    private final BaseActivity activity;
    private final String prefix;
    /**
     * Replaced as a whole by setListData rather than appended to; the loader passes in a new list
     * with every row so far.
     */
    private List<Series> serieses = new ArrayList<Series>();
    /**
     * One listener serves every row; it reads the series and position that getView stored on the
     * view it was given.
     */
    private final View.OnClickListener seriesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Series series = (Series) view.getTag(R.id.Series);
            Intent intent = new Intent(activity, SeriesActivity.class);
            intent.putExtra("series", series);
            activity.startActivity(intent);
            // Positions are logged starting from 1: the first row logs "series1".
            activity.trackEvent(prefix, "series" + ((Integer) view.getTag(R.id.Position) + 1));
        }
    };

    public SeriesAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    @Override
    public int getCount() {
        return serieses.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.raw.default_image;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Series; the series is read from getListData or from the
        // row's tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<Series> getListData() {
        return serieses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they come; every field below is set again, both visibility
        // branches included, so nothing stale is left from the previous series.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.series_element, null);
        }
        Series series = serieses.get(position);
        ((TextView) convertView.findViewById(R.id.Title)).setText(series.getName());
        StringBuilder tags = new StringBuilder();
        if (series.getTags() != null) {
            // At most the first four tag names, separated by single spaces: tags a, b, c, d, e
            // show as "a b c d".
            for (int i = 0; i < series.getTags().size() && i < 4; i++) {
                tags.append(i > 0 ? " " : "").append(series.getTags().get(i).getName());
            }
        }
        ((TextView) convertView.findViewById(R.id.Tags)).setText(tags.toString());
        TextView statics = (TextView) convertView.findViewById(R.id.Statics);
        // A null or zero count hides the line; INVISIBLE keeps its space, so rows stay the same
        // height.
        if (series.getFollowCount() != null && series.getFollowCount() > 0) {
            statics.setVisibility(View.VISIBLE);
            statics.setText(Html.fromHtml("<font color='#BF1313'>" + series.getFollowCount()
                    + "</font>&nbsp;人追看"));
        } else {
            statics.setVisibility(View.INVISIBLE);
        }
        // A series without an image passes a null URL to loadImage.
        loadImage(series.getImage() == null ? null : series.getImage().getUrl(),
                (ImageView) convertView.findViewById(R.id.Image));
        convertView.setTag(R.id.Series, series);
        convertView.setTag(R.id.Position, position);
        convertView.setOnClickListener(seriesListener);
        return convertView;
    }

    @Override
    public boolean setListData(List<Series> data) {
        serieses = data;
        notifyDataSetChanged();
        // Always false, so the adapter never tells the loader to stop; when loading ends is left
        // to the loader's own rule.
        return false;
    }
}
