/*
 * Lists series that can be added to one fixed Tag, showing each one's name, up to four of its tag
 * names, a follow count and an add button. seriesIds, seeded in the constructor from the tag's
 * existing SeriesTags, decides whether a row's button reads as added and is disabled. A click on
 * an enabled button adds the series id to that set, refreshes the list so the button turns
 * disabled, starts a vote request linking series and tag, and tracks an event. setListData
 * replaces the list that getView binds from.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

public class PopupAddSeriesToTagAdapter extends ImageAdapter implements IHHListAdapter<Series> {

	/**
	 * The series and row position are read from tags getView sets on the button.
	 */
	public class AddSeriesListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag(R.id.Position);
			Series series = (Series) view.getTag(R.id.Series);
			// Recording the id before notifyDataSetChanged makes the redrawn row show the disabled
			// state at once.
			seriesIds.add(series.getId());
			notifyDataSetChanged();
			NetworkMgr.getInstance().startSync(new SeriesTagVoteApi(series.getId(), PopupAddSeriesToTagAdapter.this.tag.getId()));
			// The event reads as "seriesList_" plus the row position, e.g. "seriesList_2".
			activity.trackEvent(prefix, GA_PREFIX + "_" + position);
		}
	}

	private class ViewHolder {
		public Button BtnAdd;
		public TextView Title;
		public TextView Statics;
		public TextView Tags;
		public ImageView Image;
	}
	
	private static final String GA_PREFIX = "seriesList";
	private final BaseActivity activity;
	private final Tag tag;
	/**
	 * Ids of series already linked to the tag, plus those added during this adapter's life;
	 * checked per row in getView.
	 */
	private final Set<String> seriesIds;
	private final String prefix;
	private final AddSeriesListener addSeriesListener = new AddSeriesListener();
	
	private List<Series> serieses = new ArrayList<Series>();
	
	public PopupAddSeriesToTagAdapter(BaseActivity activity,String prefix,Tag tag) {
		this.activity = activity;
		this.tag = tag;
		this.seriesIds = new HashSet<String>();
		this.prefix = prefix;
		// A tag with no SeriesTags leaves the set empty, so every button starts enabled.
		if (tag.getSeriesTags() != null) {
			for(SeriesTag st : tag.getSeriesTags()) {
				this.seriesIds.add(st.getSeriesId());
			}
		}
	}

	@Override
	public int getCount() {
		return this.serieses.size();
	}

	@Override
	public int getDefaultImageResource() {
		return R.raw.default_image;
	}

	@Override
	public Object getItem(int position) {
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
		ViewHolder holder;
		if (convertView == null) {
		    holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.popup_series_element, null);
			holder.BtnAdd = (Button) convertView.findViewById(R.id.BtnAdd);
			holder.Title = (TextView) convertView.findViewById(R.id.Title);
			holder.Statics = (TextView) convertView.findViewById(R.id.Statics);
			holder.Tags = (TextView) convertView.findViewById(R.id.Tags);
			holder.Image = (ImageView) convertView.findViewById(R.id.Image);
			convertView.setTag(holder);
		} else {
		    holder = (ViewHolder)convertView.getTag();
		}
		
		Series series = this.serieses.get(position);
		holder.Title.setText(series.getName());

		StringBuilder sb = new StringBuilder();
		List<Tag> tags = series.getTags();
		// tag types 10, 8, 7 and 3 come first, in that order
		Collections.sort(tags, new Comparator<Tag>() {

			@Override
			public int compare(Tag lhs, Tag rhs) {
				if (lhs.getT() == 10 && rhs.getT() != 10) {
					return -1;
				} else if (rhs.getT() == 10 && lhs.getT() != 10) {
					return 1;
				} else if (lhs.getT() == 8 && rhs.getT() != 8) {
					return -1;
				} else if (rhs.getT() == 8 && lhs.getT() != 8) {
					return 1;
				} else if (lhs.getT() == 7 && rhs.getT() != 7) {
					return -1;
				} else if (rhs.getT() == 7 && lhs.getT() != 7) {
					return 1;
				} else if (lhs.getT() == 3 && rhs.getT() != 3) {
					return -1;
				} else if (rhs.getT() == 3 && lhs.getT() != 3) {
					return 1;
				}
				return 0;
			}
			
		});
		// Takes at most the first four names after sorting, separated by single spaces.
		for (int i = 0; i < tags.size() && i < 4; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(tags.get(i).getName());
		}
		holder.Tags.setText(sb.toString());

		// A zero follow count hides the label with INVISIBLE, keeping its space in the row.
		if (series.getFollowCount() > 0) {
			holder.Statics.setVisibility(View.VISIBLE);
			holder.Statics.setText(Html.fromHtml("<font color='#BF1313'>" + series.getFollowCount() + "</font>&nbsp;人追看"));
		} else {
			holder.Statics.setVisibility(View.INVISIBLE);
		}

		if (this.seriesIds.contains(series.getId())) {
			holder.BtnAdd.setText("已添加");
			holder.BtnAdd.setEnabled(false);
		} else {
			holder.BtnAdd.setText("添  加");
			holder.BtnAdd.setEnabled(true);
		}
		
		// When the series has no image, the row shows the placeholder.
		if (series.getImage() != null) {
			this.loadImage(series.getImage().getUrl(), holder.Image);
		} else {
			this.loadImage(null, holder.Image);
		}

		holder.BtnAdd.setTag(R.id.Series, series);
		holder.BtnAdd.setTag(R.id.Position, position);
		holder.BtnAdd.setOnClickListener(this.addSeriesListener);
		return convertView;
	}

	@Override
	public boolean setListData(List<Series> list) {
		// Keeps the caller's list object rather than copying it; the return value is always false.
		this.serieses = list;
		notifyDataSetChanged();
		return false;
	}

}
