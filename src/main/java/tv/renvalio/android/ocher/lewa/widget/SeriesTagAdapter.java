/*
 * Feeds a list view with one row per SeriesTag, showing the series title, up to five sorted tag
 * names, a vote button and either a star rating or a follow count. getView binds each row and
 * stores its position and SeriesTag as view tags, and the two shared click listeners read them
 * back. The row listener opens SeriesActivity with the series and a category taken from prefix.
 * The vote button listener starts a vote or unvote request, flips the item's voted flag and count
 * locally, and redraws. When the "tencent" preference read in the constructor is set, a new vote
 * also posts a share message to Tencent.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.Config;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * 普通推荐 Adapter
 * 
 */
public class SeriesTagAdapter extends ImageAdapter implements
		IHHListAdapter<SeriesTag> {

	/**
	 * Scanned in this order by the constructor, which keeps the first entry found inside prefix.
	 * For example, a prefix containing both "movie" and "star" yields "movie". If nothing matches,
	 * category stays "default".
	 */
	String[] allCategory = { "tvplay", "movie", "star", "anime", "variety",
			"documentary" };
	String category = "default";

	private class ViewHolder {
		public ImageView Image;
		public View Line;
		public TextView SeriesStatics;
		public TextView Statics;
		public TextView Tags;
		public TextView Tips;
		public TextView Title;
		public ImageView btnIcon;
		public TextView btnText;
		public View btnUp;
	}

	/**
	 * One instance serves every vote button, because getView attaches it to each row's btnUp
	 * together with that row's SeriesTag.
	 */
	public class SeriesTagBtnUpListener implements View.OnClickListener {

		public void onClick(View v) {
			int Position = (Integer) v.getTag(R.id.Position);
			SeriesTag seriesTag = (SeriesTag) v.getTag(R.id.SeriesTag);
			// Branches on the voted state before it is flipped below, so a voted item sends an
			// unvote and an unvoted one sends a vote.
			if (seriesTag.isVoted()) {
				NetworkMgr.getInstance().startSync(
						new SeriesTagUnvoteApi(seriesTag.getSeriesId(),
								seriesTag.getTagId()));
			} else {
				NetworkMgr.getInstance().startSync(
						new SeriesTagVoteApi(seriesTag.getSeriesId(), seriesTag
								.getTagId()));
				if (isTencent) {
					final UMShareMsg shareMsg = new UMShareMsg();
					// The share text is an online config template; every %name, %followCount and
					// %id in it is replaced with the series' values before posting.
					String wbContent = MobclickAgent.getConfigParams(activity,
							Config.UMENG_KEY_WEIBO_SHARING_SERIES);
					wbContent = wbContent.replace("%name", seriesTag.getSeries()
							.getName());
					wbContent = wbContent.replace("%followCount",
							String.valueOf(seriesTag.getSeries()
									.getFollowCount()));
					wbContent = wbContent.replace("%id", seriesTag.getSeries()
							.getId());
					shareMsg.text = wbContent;
					// Posts only to SHARE_MEDIA.TENCENT, and both callbacks ignore the result.
					controller.postShareMulti(activity, shareMsg,
							new SocializeListeners.MulStatusListener() {

								public void onStart() {
								}

								public void onComplete(MultiStatus arg0,
										int arg1, SocializeEntity arg2) {
								}
							}, SHARE_MEDIA.TENCENT);

				}
			}
			// Count and flag are updated locally after the request is started. The count uses the
			// old flag, so it must run before setVoted: voted with 5 votes becomes 4 and not
			// voted, unvoted with 5 becomes 6 and voted.
			int voteCount = seriesTag.getVoteCount();
			voteCount += seriesTag.isVoted() ? -1 : 1;
			seriesTag.setVoteCount(voteCount);
			seriesTag.setVoted(seriesTag.isVoted() ? false : true);
			// Reads the flag after the flip, so "digg" is logged for a new vote and "undigg" for a
			// removed one.
			if (seriesTag.isVoted())
				activity.trackEvent(prefix, "digg");
			else
				activity.trackEvent(prefix, "undigg");
			// Redraws the rows so getView shows the new icon and count.
			notifyDataSetChanged();
		}
	}

	/**
	 * Opens the tapped series and logs a 1-based position: the row at position 0 logs "click1".
	 */
	public class SeriesTagListener implements View.OnClickListener {

		public void onClick(View v) {
			int Position = (Integer) v.getTag(R.id.Position);
			SeriesTag seriesTag = (SeriesTag) v.getTag(R.id.SeriesTag);

			Intent intent = new Intent(activity, SeriesActivity.class);
			intent.putExtra("series", seriesTag.getSeries());
			intent.putExtra("keyword", category);
			activity.startActivity(intent);
			activity.trackEvent(prefix, "click" + (Position + 1));
		}
	}

	private final BaseActivity activity;
	private List<SeriesTag> seriesTags;
	private final String prefix; // 不同页面的不同prefix
	private final SeriesTagBtnUpListener seriesTagBtnUpListener;
	private final SeriesTagListener seriesTagListener;
	private UMSocialService controller;
	private boolean isTencent = false;

	/**
	 * prefix both names the tracking events and chooses category and row style, so it must be
	 * non-null.
	 */
	public SeriesTagAdapter(BaseActivity activity, String prefix) {
		this.activity = activity;
		seriesTags = new ArrayList<SeriesTag>();
		this.prefix = prefix;
		this.seriesTagBtnUpListener = new SeriesTagBtnUpListener();
		this.seriesTagListener = new SeriesTagListener();
		// The social service is keyed by the hosting activity's class name.
		controller = UMServiceFactory.getUMSocialService(activity.getClass()
				.getName(), RequestType.SOCIAL);
		SharedPreferences prefs = activity.getSharedPreferences("share",
				Activity.MODE_PRIVATE);
		int i;
		// Read once here; a later change to the preference only takes effect in a new adapter.
		isTencent = prefs.getBoolean("tencent", false);
		for (i = 0; i < allCategory.length; i++) {
			if (prefix.contains(allCategory[i])) {
				category = allCategory[i];
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return seriesTags.size();
	}

	@Override
	public int getDefaultImageResource() {
		return R.raw.default_image;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SeriesTag; callers needing the item use
		// getListData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<SeriesTag> getListData() {
		return seriesTags;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Finds the child views only when a row is first inflated and caches them in a ViewHolder
		// stored as the view's plain tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.series_tag_element, null);
			holder = new ViewHolder();
			holder.btnIcon = (ImageView) convertView.findViewById(R.id.btnIcon);
			holder.btnText = (TextView) convertView.findViewById(R.id.btnText);
			holder.btnUp = convertView.findViewById(R.id.btnUp);
			holder.Image = (ImageView) convertView.findViewById(R.id.Image);
			holder.Line = convertView.findViewById(R.id.Line);
			holder.SeriesStatics = (TextView) convertView
					.findViewById(R.id.SeriesStatics);
			holder.Statics = (TextView) convertView.findViewById(R.id.Statics);
			holder.Tags = (TextView) convertView.findViewById(R.id.Tags);
			holder.Tips = (TextView) convertView.findViewById(R.id.Tips);
			holder.Title = (TextView) convertView.findViewById(R.id.Title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SeriesTag seriesTag = seriesTags.get(position);
		Series series = seriesTag.getSeries();
		// prefix is fixed per adapter, so in a "groupTag" adapter every row hides the vote button
		// and its divider.
		if (this.prefix.contains("groupTag")) {
			holder.btnUp.setVisibility(View.GONE);
			holder.Line.setVisibility(View.GONE);
		}
		holder.Title.setText(series.getName());
		// 按类型排序: 10, 8, 7, 3 在前, 其余在后
		StringBuilder sb = new StringBuilder();
		List<Tag> tags = series.getTags();

		// Sorts the series' own tag list in place, with types 10, 8, 7 and 3 first in that order;
		// all other types compare equal. Collections.sort is stable, so types [4, 3, 10, 1] become
		// [10, 3, 4, 1].
		Collections.sort(tags, new Comparator<Tag>() {

			public int compare(Tag lhs, Tag rhs) {
				int result = 0;
				if (lhs.getT() == 10 && rhs.getT() != 10)
					result = -1;
				else if (rhs.getT() == 10 && lhs.getT() != 10)
					result = 1;
				else if (lhs.getT() == 8 && rhs.getT() != 8)
					result = -1;
				else if (rhs.getT() == 8 && lhs.getT() != 8)
					result = 1;
				else if (lhs.getT() == 7 && rhs.getT() != 7)
					result = -1;
				else if (rhs.getT() == 7 && lhs.getT() != 7)
					result = 1;
				else if (lhs.getT() == 3 && rhs.getT() != 3)
					result = -1;
				else if (rhs.getT() == 3 && lhs.getT() != 3)
					result = 1;
				return result;
			}
		});

		// Only the first five sorted tags are examined, and type 4 tags among them are skipped, so
		// fewer than five names can appear, separated by spaces.
		for (int i = 0; i < tags.size() && i < 5; i++)
			if (tags.get(i).getT() != 4) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(tags.get(i).getName());
			}

		boolean isMovie = false;
		// A series counts as a movie when any tag of type 4 is named "电影". This switches the row
		// to rating and source display.
		for (Tag tag : tags)
			if (tag.getT() == 4 && tag.getName().equals("电影")) {
				isMovie = true;
				break;
			}

		holder.Tags.setText(sb.toString());

		if (seriesTag.isVoted())
			holder.btnIcon.setImageResource(R.drawable.digg_focus);
		else
			holder.btnIcon.setImageResource(R.drawable.digg);
		holder.btnText.setText(String.valueOf(seriesTag.getVoteCount()));

		// A series with no image shows the placeholder.
		if (series.getImage() != null) {
			loadImage(series.getImage().getUrl(), holder.Image);
		} else {
			loadImage(null, holder.Image);
		}

		if (isMovie) {
			// Draws one star per two score points, rounded up because the loop runs while i <
			// score / 2.0. A score of 7 gives 4 stars, and 9 gives 5.
			if (series.getScore() != null && series.getScore() > 0) {
				sb = new StringBuilder();
				for (int i = 0; i < series.getScore() / 2.0; i++)
					sb.append("\u2605");
				holder.Statics.setText(sb.toString());
				holder.Statics.setVisibility(View.VISIBLE);
			} else
				holder.Statics.setVisibility(View.GONE);

			holder.SeriesStatics.setVisibility(View.GONE);
		} else {
			if (series.getFollowCount() != null && series.getFollowCount() > 0) {
				// Non-movie rows show the follow count in red followed by "人追看", and hide it when
				// the count is missing or zero.
				holder.SeriesStatics.setText(Html.fromHtml("<font color='#BF1313'>"
						+ series.getFollowCount()
						+ "</font>" + "人追看"));
				holder.SeriesStatics.setVisibility(View.VISIBLE);
			} else
				holder.SeriesStatics.setVisibility(View.GONE);

			holder.Statics.setVisibility(View.GONE);
		}

		// A movie with no or zero total episodes shows the "暂无片源" tip.
		if (isMovie) {
			if (series.getTotalEpisodeCount() == null
					|| series.getTotalEpisodeCount() == 0) {
				holder.Tips.setText("暂无片源");
				holder.Tips.setVisibility(View.VISIBLE);
			} else
				holder.Tips.setVisibility(View.GONE);
		} else
			holder.Tips.setVisibility(View.GONE);

		// Set on every bind, not just on inflation, so a recycled view always carries the item it
		// currently shows; both listeners read these tags.
		convertView.setTag(R.id.Position, position);
		convertView.setTag(R.id.SeriesTag, seriesTag);
		holder.btnUp.setTag(R.id.Position, position);
		holder.btnUp.setTag(R.id.SeriesTag, seriesTag);
		holder.btnUp.setOnClickListener(seriesTagBtnUpListener);
		convertView.setOnClickListener(seriesTagListener);

		return convertView;
	}

	@Override
	public boolean setListData(List<SeriesTag> data) {
		// Keeps the caller's list as the backing data rather than a copy, and always returns
		// false.
		seriesTags = data;
		notifyDataSetChanged();
		return false;
	}
}
