/*
 * Shows one list row per top-level Tag, each with a cover image, two count labels and an inline
 * list of its descendant tags, and turns taps into activity launches plus tracked events.
 * setListData filters the incoming tags into data, and getView builds each row from it, storing
 * the Tag, a Boolean flag and an event name on the clickable views. The two shared listeners read
 * those view tags back on click, so getView's tagging and the listeners' reads must stay in step.
 * seriesCategories is shared state and should be set through setSeriesCategories before rows are
 * bound or tapped.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SeriesTagActivity;
import tv.renvalio.android.ocher.lewa.TagActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.misc.JavaLangUtils;

public class HomeSeriesAdapter extends ImageAdapter implements IHHListAdapter<Tag>{
	/**
	 * Handles taps on the cover image, the all view and the feature view, each of which getView
	 * tags with a Boolean, the row Tag and an event name.
	 */
	private class TopViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// true only for the all view, false for the image and the feature view; passed on as
			// the "type" extra.
			Boolean type = (Boolean) v.getTag(R.id.Image);
			Tag tag = (Tag) v.getTag(R.id.Tag);
			Intent intent = new Intent(activity,SeriesTagActivity.class);
			
			String event = (String) v.getTag(R.id.Name);
			// Reads element 0, so seriesCategories must hold at least one entry; any first
			// category other than the compared literal gives "tvplay".
			String keyword = seriesCategories[0].equals("电影")?"movie":"tvplay";
			intent.putExtra("keyword", keyword);
			
			intent.putExtra("tag", tag);
			intent.putExtra("type", type);
			intent.putExtra("seriesCategories", seriesCategories);
			activity.startActivity(intent);
			// The event is the tag's displayed name, an underscore and the view's event name, for
			// example "X_seriesList" for the all view of a tag named X.
			activity.trackEvent(prefix, new StringBuilder(tag.getDisplayedName()).append("_").append(event).toString());
		}
		
	}
	
	private class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView itemAllText;
		public TextView itemFeatureText;
		public LinearLayout itemContainer;
		public View itemAllView;
		public View itemFeatureView;
	}
	
	/**
	 * Handles taps on one inline child tag; getView stores the child Tag and the parent's
	 * displayed name on the child view.
	 */
	private class TagListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Tag tag = (Tag)v.getTag(R.id.Tag);
			String event = (String)v.getTag(R.id.Name);		
			Intent intent = new Intent(HomeSeriesAdapter.this.activity,
					TagActivity.class);
			intent.putExtra("tagId", tag.getId());
			intent.putExtra("seriesCategories", seriesCategories);
			activity.startActivity(intent);			
			// Tracked as the parent row's name followed by "_tag".
			activity.trackEvent(prefix,new StringBuilder(event).append("_").append("tag").toString());
		}
	}
	
	/**
	 * Used for inflating rows, starting activities and tracking events from both listeners.
	 */
	final BaseActivity activity;
	private List<Tag> data;
	private TopViewListener topViewListener;
	private TagListener tagListener;
	/**
	 * One params object, MATCH_PARENT wide and WRAP_CONTENT tall, reused for every inflated child
	 * tag view.
	 */
	private LinearLayout.LayoutParams lp;
	private String prefix;
	/**
	 * Starts empty; rows with a zero series count and both click listeners read element 0.
	 */
	private String[] seriesCategories = new String[0];

	public HomeSeriesAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		data = new ArrayList<Tag>();
		this.prefix = prefix;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tagListener = new TagListener();
		topViewListener = new TopViewListener();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public int getDefaultImageResource() {
		return R.raw.default_home_banner;
	}
	
	/**
	 * Returns the position itself rather than the Tag; the Tag is reached through getListData.
	 */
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
		return data;
	}

	public String[] getSeriesCategories() {
		return seriesCategories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tag ta = data.get(position);
		ViewHolder holder;
		// A new row inflates the layout once and caches its views in a ViewHolder; a recycled row
		// gets the holder back from its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.home_tab_tv_item, null);
			holder.title = (TextView)convertView.findViewById(R.id.tvItemTitle);
			holder.image = (ImageView)convertView.findViewById(R.id.tvItemImage);
			holder.itemAllText = (TextView) convertView.findViewById(R.id.tvItemAllText);
			holder.itemFeatureText = (TextView) convertView.findViewById(R.id.tvItemFeatureText);
			holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.tvItemContainer);
			holder.itemAllView = convertView.findViewById(R.id.tvItemAllView);
			holder.itemFeatureView = convertView.findViewById(R.id.tvItemFeatureView);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		//set the feature count
		StringBuilder featureBuilder = new StringBuilder();
		// A zero count gives the prefix literal; otherwise the count, e.g. 5 gives "5个" followed
		// by the shared suffix.
		featureBuilder.append(ta.getPosterityTagCount() == 0?"全部":(ta.getPosterityTagCount() + "个")).append("特色分类");
		holder.itemFeatureText.setText(featureBuilder.toString());
		
		StringBuilder allBuilder = new StringBuilder();
		
		// "tvplay" is tested before "movie"; when prefix contains neither, itemAllText keeps
		// whatever text it had.
		if (this.prefix.contains("tvplay")) {
			if (ta.getSeriesCount() == 0) {
				allBuilder.append("热门").append(seriesCategories[0]);
			} else {
				allBuilder.append(ta.getSeriesCount()).append("部剧");
			}
			holder.itemAllText.setText(allBuilder.toString());
		} else if (this.prefix.contains("movie")) {
			if (ta.getSeriesCount() == 0) {
				allBuilder.append("热门").append(seriesCategories[0]);
			} else {
				allBuilder.append(ta.getSeriesCount()).append("部电影");
			}
			holder.itemAllText.setText(allBuilder.toString());
		}
		
		
		//cover image
		String imageUrl = ta.getImageUrl();
		// Falls back to the Image object only when the URL is null; the child loop below also
		// falls back on an empty URL.
		if (imageUrl == null && ta.getImage() != null) {
			imageUrl = ta.getImage().getUrl();
		}
		this.loadImage(imageUrl, holder.image);
		holder.image.setTag(R.id.Image, false);
		holder.image.setTag(R.id.Tag, ta);
		holder.image.setTag(R.id.Name, "groupTag");
		holder.image.setOnClickListener(topViewListener);
		
		//all count info
		holder.itemAllView.setTag(R.id.Image, true);
		holder.itemAllView.setTag(R.id.Tag, ta);
		holder.itemAllView.setTag(R.id.Name, "seriesList");
		holder.itemAllView.setOnClickListener(topViewListener);
		
		holder.itemFeatureView.setTag(R.id.Image, false);
		holder.itemFeatureView.setTag(R.id.Tag, ta);
		holder.itemFeatureView.setTag(R.id.Name, "tagList");
		holder.itemFeatureView.setOnClickListener(topViewListener);
		
		
		holder.title.setText(ta.getDisplayedName());
		
		// Clears children left from a recycled row before the current tag's children are added.
		holder.itemContainer.removeAllViewsInLayout();
		List<Tag> tags = ta.getPosterityTags();
		if (tags != null) {
			// A recycled row may have been set GONE for a tag with no children, so it is made
			// visible again.
			if (!holder.itemContainer.isShown()) {
				holder.itemContainer.setVisibility(View.VISIBLE);
			}
			
			Tag tag;
			View childView;
			String url;
			for (int i=0;i<tags.size();i++) {
				tag = tags.get(i);
				childView = activity.getLayoutInflater().inflate(R.layout.home_tab_tv_tag_item, null);
				TextView titleView = (TextView)childView.findViewById(R.id.Title);
				titleView.setText(tag.getDisplayedName());
				
				TextView seriesNames = (TextView) childView.findViewById(R.id.Series);
				// Series names are joined with " / ", e.g. two names A and B become "A / B".
				String[] seriesNameArr  = tag.getSeriesNames().toArray(new String[tag.getSeriesNames().size()]);
				
				seriesNames.setText(JavaLangUtils.implode(seriesNameArr," / "));
				
				TextView staticsView = (TextView)childView.findViewById(R.id.Statics);
				staticsView.setText(Html.fromHtml("<font color='#BF1313'>" + tag.getVoteCount() + "</font>&nbsp;人顶"));
				childView.setLayoutParams(lp);
				url = tag.getImageUrl();
				if (TextUtils.isEmpty(url) && tag.getImage() != null) {
					url = tag.getImage().getUrl();
				}
				
				// The divider line of the last child is hidden; INVISIBLE keeps its space.
				if (i + 1 == tags.size()) {
					childView.findViewById(R.id.Line).setVisibility(View.INVISIBLE);
				}
				
				this.loadImage(url,(ImageView)childView.findViewById(R.id.Image),R.raw.default_image);
				//tag
				childView.setTag(R.id.Tag, tag);
				childView.setTag(R.id.Name, ta.getDisplayedName());
				
				childView.setOnClickListener(this.tagListener);
				
				holder.itemContainer.addView(childView);
			}
		} else {
			holder.itemContainer.setVisibility(View.GONE);
		}
		
		return convertView;
	
	}

	@Override
	public boolean setListData(List<Tag> list) {
		data.clear();
		// Only tags with a non-null, non-empty posterity list are kept, e.g. three tags where one
		// has none give two rows; the return value is always false.
		for (int i=0;i<list.size();i++) {
			if (list.get(i).getPosterityTags() != null && list.get(i).getPosterityTags().size() > 0) {
				data.add(list.get(i));
			}
		}
		
		notifyDataSetChanged();
		return false;
	}

	public void setSeriesCategories(String[] seriesCategories) {
		this.seriesCategories = seriesCategories;
	}
}
