/*
 * Lists candidate tags for one fixed Series and lets the user add a tag to it with a button.
 * addItem appends a tag unless one with the same name is already listed, and setListData replaces
 * the whole list. Each button carries its Tag and position; a click sends a tag-name vote for the
 * series, tracks an event, reports the series and tag to the registered OnTagAddedListener if any,
 * and refreshes the list.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.SeriesTagNameVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

public class PopupAddTagToSeriesAdapter extends ImageAdapter implements IHHListAdapter<Tag> {
	
	public class AddTagListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int position = (Integer)view.getTag(R.id.Position);
			Tag tag = (Tag)view.getTag(R.id.Tag);
			// Sends the series id, the tag name and the fixed value 9.
			NetworkMgr.getInstance().startSync(new SeriesTagNameVoteApi(series.getId(), tag.getName(), 9));
			// The event is the tag's displayed name followed by "_add".
			activity.trackEvent(prefix,new StringBuilder(tag.getDisplayedName()).append("_").append("add").toString());
			if (onTagAddedListener != null) {
				onTagAddedListener.onTagAdded(series, tag);
			}
			notifyDataSetChanged();
		}
	}
	
	private static final String GA_PREFIX = "tagList";
	private final BaseActivity activity;
	private final Series series;
	private final String prefix;
	
	private OnTagAddedListener onTagAddedListener;
	
	private final AddTagListener addTagListener = new AddTagListener();
	
	private List<Tag> tags = new ArrayList<Tag>();
	
	public PopupAddTagToSeriesAdapter(BaseActivity activity,String prefix,Series series) {
		this.activity = activity;
		this.series = series;
		this.prefix = prefix;
	}
	
	/**
	 * Skips the tag if any listed tag has an equal name, so each name appears at most once; only
	 * an actual add triggers a refresh.
	 */
	public void addItem(Tag data) {
		for (int i=0;i<this.tags.size();i++) {
			if (this.tags.get(i).getName().equals(data.getName())) {
				return;
			}
		}
		
		this.tags.add(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.tags.size();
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
	public List<Tag> getListData() {
		return tags;
	}
	
	public OnTagAddedListener getOnTagAddedListener() {
		return this.onTagAddedListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Rows are not cached in a holder; each bind looks up the views again with findViewById.
		if (convertView == null) {
			view = activity.getLayoutInflater().inflate(
					R.layout.popup_add_tag_to_series_element, null);
		} else {
			view = convertView;
		}
		
		Button btnAdd = (Button) view.findViewById(R.id.BtnAdd);
		
		Tag tag = this.tags.get(position);
		
		view.findViewById(R.id.Line).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.Title)).setText(tag.getDisplayedName());

		// The vote count is shown if positive, else the series count if positive, else the
		// not-yet-added text; both counts are checked for null before comparing.
		if (tag.getVoteCount() != null && tag.getVoteCount() > 0) {
			((TextView) view.findViewById(R.id.Desc)).setText(new StringBuilder("已被添加了 ").append(tag.getVoteCount()).append(" 次"));
		} else {
			if(tag.getSeriesCount() != null && tag.getSeriesCount() > 0) {
				((TextView) view.findViewById(R.id.Desc)).setText(new StringBuilder("已被添加了 ").append(tag.getSeriesCount()).append(" 次"));
			} else {
				((TextView) view.findViewById(R.id.Desc)).setText("尚未被添加过...");
			}
		}

		btnAdd.setTag(R.id.Tag, tag);
		btnAdd.setTag(R.id.Position, position);
		btnAdd.setOnClickListener(this.addTagListener);
		
		return view;
	}

	@Override
	public boolean setListData(List<Tag> list) {
		// Keeps the caller's list object, which addItem then appends to; the return value is
		// always false.
		this.tags = list;
		notifyDataSetChanged();
		return false;
	}
	
	public void setOnTagAddedListener(final OnTagAddedListener listener) {
		this.onTagAddedListener = listener;
	}

	/**
	 * Receives the adapter's series and the tag after each add-button click, once the vote request
	 * has been started.
	 */
	public static interface OnTagAddedListener {
		public void onTagAdded(Series series, Tag tag);
	}
	
}
