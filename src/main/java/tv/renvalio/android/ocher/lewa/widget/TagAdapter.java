/*
 * Shows Tag rows with a display name, the tag's series names, a red vote count and an image.
 * Tapping a row opens TagActivity with the tag id and the adapter's seriesCategories array. That
 * array is shared state set through setSeriesCategories and passed on every launch. setListData
 * keeps only tags that carry series names and reports whether the last incoming tag lacked them.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.TagActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.misc.JavaLangUtils;

// 标签板
public class TagAdapter extends ImageAdapter implements IHHListAdapter<Tag> {

	/**
	 * Starts as an empty array, so launches made before setSeriesCategories pass an empty array
	 * rather than null.
	 */
	private String[] seriesCategories = new String[0];

	private class ViewHolder {
		public TextView titleText;
		public TextView seriesText;
		public TextView staticsText;
		public ImageView imageView;
		public TextView tips;
	}

	/**
	 * A single instance handles every row and reads the Tag and position that getView stored on
	 * the clicked view. It logs a 1-based event such as "tag1" for position 0.
	 */
	public class TagListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Tag tag = (Tag) v.getTag(R.id.Tag);
			Intent intent = new Intent(activity, TagActivity.class);
			Integer position = (Integer) v.getTag(R.id.Position);
			intent.putExtra("tagId", tag.getId());
			intent.putExtra("seriesCategories", seriesCategories);
			activity.startActivity(intent);
			activity.trackEvent(prefix, "tag" + (position + 1));
		}
	}

	private final BaseActivity activity;
	private List<Tag> tags;
	private final String prefix;
	private final TagListener tagListener;

	public TagAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		this.tags = new ArrayList<Tag>();
		this.prefix = prefix;
		this.tagListener = new TagListener();
	}

	@Override
	public int getCount() {
		return tags.size();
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

	public String[] getSeriesCategories() {
		return seriesCategories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Child views are looked up only when a row is inflated; recycled rows reuse the
		// ViewHolder kept as the view's plain tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.tag_element, null);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.Title);
			viewHolder.seriesText = (TextView) convertView
					.findViewById(R.id.Series);
			viewHolder.staticsText = (TextView) convertView
					.findViewById(R.id.Statics);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.Image);
			viewHolder.tips = (TextView) convertView.findViewById(R.id.Tips);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Tag tag = tags.get(position);

		viewHolder.titleText.setText(tag.getDisplayedName());

		if (tag.isImperfect())
			viewHolder.tips.setVisibility(View.VISIBLE);
		else
			viewHolder.tips.setVisibility(View.GONE);

		// Joins the names with " / ", so ["A", "B"] shows as "A / B". INVISIBLE keeps the row
		// height unchanged. Tags loaded through setListData always have names, so for them the
		// first branch runs.
		if (tag.getSeriesNames() != null) {
			viewHolder.seriesText.setVisibility(View.VISIBLE);
			String[] seriesNameArray = new String[tag.getSeriesNames().size()];
			seriesNameArray = tag.getSeriesNames()
					.toArray(seriesNameArray);
			viewHolder.seriesText.setText(JavaLangUtils.implode(seriesNameArray,
					" / "));
		} else
			viewHolder.seriesText.setVisibility(View.INVISIBLE);

		// The count is wrapped in a red font tag and followed by a non-breaking space and "人顶".
		viewHolder.staticsText.setText(Html.fromHtml("<font color='#BF1313'>"
				+ tag.getVoteCount() + "</font>"
				+ "&nbsp;人顶"));

		// Prefers the tag's imageUrl and falls back to its Image object's URL only when that is
		// null or empty.
		String imageUrl = "";
		if (tag.getImageUrl() != null)
			imageUrl = tag.getImageUrl();
		if (TextUtils.isEmpty(imageUrl) && tag.getImage() != null)
			imageUrl = tag.getImage().getUrl();

		loadImage(imageUrl, viewHolder.imageView);

		convertView.setTag(R.id.Tag, tag);
		convertView.setTag(R.id.Position, position);
		convertView.setOnClickListener(tagListener);

		return convertView;
	}

	@Override
	public boolean setListData(List<Tag> data) {
		// 最后一个tag没有剧集信息时返回 true; 只保留有剧集信息的tag
		boolean forceStop = false;
		// A null list leaves the current rows unchanged and returns false.
		if (data != null) {
			Tag lastData = null;
			// The last tag is checked only when there are at least two, so a one-element list
			// never sets forceStop. For example, [A with names, B without] keeps [A] and returns
			// true.
			if (data.size() > 1)
				lastData = data.get(data.size() - 1);
			if (lastData != null && lastData.getSeriesNames() == null)
				forceStop = true;
			List<Tag> mData = new ArrayList<Tag>();
			for (int i = 0; i < data.size(); i++) {
				Tag tag = data.get(i);
				// Null entries and tags without series names are dropped from the new list.
				if (tag != null && tag.getSeriesNames() != null)
					mData.add(tag);
			}
			tags = mData;
			notifyDataSetChanged();
		}

		return forceStop;
	}

	public void setSeriesCategories(String[] seriesCategories) {
		this.seriesCategories = seriesCategories;
	}
}
