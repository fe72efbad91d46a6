/*
 * Shows series-follow activities as rows with the series title, episode progress, a star score and
 * a cover image, and handles clicks on those rows. getView fills each recycled row through a
 * ViewHolder and tags the row view with its position and Activity. The one shared
 * AdapterOnClickListener reads those tags back, so a click acts on whatever item the row last
 * displayed. The isEdit flag, set by setEdit, decides both whether the delete icon shows and
 * whether a click unfollows the series or opens SeriesActivity.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesFollow;
import tv.renvalio.android.data.ActivityUserSeriesFollow;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

public class ActivitySeriesFollowAdapter extends ImageAdapter implements

IHHListAdapter<Activity> {

	public class AdapterOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// getView writes both tags before it attaches this listener, so any row that gets a
			// click has them set.
			int position = (Integer) v.getTag(R.id.Position);
			Activity activity = (Activity) v.getTag(R.id.Activity);
			// Only the user and device follow types carry a series; any other Activity leaves
			// series null and the click does nothing.
			Series series = null;
			if (activity instanceof ActivityUserSeriesFollow) {
				ActivityUserSeriesFollow act = (ActivityUserSeriesFollow) activity;
				series = act.getRelatedObject();
			} else if (activity instanceof ActivityDeviceSeriesFollow) {
				ActivityDeviceSeriesFollow act = (ActivityDeviceSeriesFollow) activity;
				series = act.getRelatedObject();
			}

			if (series != null) {
				if (isEdit) {
					// in edit mode a click unfollows the series
					activityUserSeriesFollows.remove(position);
					// The removal works on the list the adapter holds, which after setListData is
					// the caller's own list. The refresh happens before the unfollow request for
					// the series id is handed to NetworkMgr.
					notifyDataSetChanged();
					NetworkMgr.getInstance()
							.startSync(new SeriesUnfollowApi(series.getId()));
				} else {

					// Outside edit mode, the series object goes to SeriesActivity as the "series"
					// extra, and the click is logged under this adapter's prefix.
					Intent intent = new Intent(
							ActivitySeriesFollowAdapter.this.activity,
							SeriesActivity.class);
					intent.putExtra("series", series);
					ActivitySeriesFollowAdapter.this.activity
							.startActivity(intent);
					ActivitySeriesFollowAdapter.this.activity.trackEvent(
							ActivitySeriesFollowAdapter.this.prefix, "series");
				}
			}
		}

	}

	private class ViewHolder {
		public TextView FollowerState;

		public ImageView Image;

		public TextView Statics;
		public TextView Title;
		public TextView UpdateState;
		public TextView UpdateTip;
		public ImageView deleteImage;
	}

	/**
	 * Returns true when any tag of type 4 has exactly the literal name; getView uses this to
	 * choose between the episode display and the tag-list display.
	 */
	private static boolean isTVSeries(Series series) {
		List<Tag> tags = series.getTagsOfType(4);
		for (Tag tag : tags) {
			if ("电视剧".equals(tag.getName()))
				return true;
		}
		return false;
	}

	private final BaseActivity activity;

	/**
	 * Holds the rows being shown; setListData replaces it wholesale and edit-mode clicks shorten
	 * it.
	 */
	private List<Activity> activityUserSeriesFollows;
	private boolean isEdit = false;

	private final String prefix;

	private final AdapterOnClickListener onClickListener;

	public ActivitySeriesFollowAdapter(BaseActivity ctx, String prefix) {

		this.activity = ctx;
		activityUserSeriesFollows = new ArrayList<Activity>();
		this.prefix = prefix;
		this.onClickListener = new AdapterOnClickListener();
	}

	@Override
	public int getCount() {
		return activityUserSeriesFollows.size();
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
	public List<Activity> getListData() {
		return activityUserSeriesFollows;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its views are looked up once; a recycled row reuses the holder
		// stored in its default tag.
		if (view == null) {
			holder = new ViewHolder();
			view = activity.getLayoutInflater().inflate(
					R.layout.series_record_element, null);
			holder.FollowerState = (TextView) view
					.findViewById(R.id.FollowerState);
			holder.Image = (ImageView) view.findViewById(R.id.Image);
			holder.UpdateTip = (TextView) view.findViewById(R.id.UpdateTip);
			holder.Title = (TextView) view.findViewById(R.id.Title);
			holder.Statics = (TextView) view.findViewById(R.id.Statics);
			holder.UpdateState = (TextView) view
					.findViewById(R.id.UpdateState);
			holder.deleteImage = (ImageView) view.findViewById(R.id.DeleteImage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Activity activity = activityUserSeriesFollows.get(position);
		// The click listener reads these keyed tags, so they are rewritten on every bind because a
		// recycled view can move to another position.
		view.setTag(R.id.Position, position);
		view.setTag(R.id.Activity, activity);
		if (isEdit) {
			holder.deleteImage.setVisibility(View.VISIBLE);
		} else {
			holder.deleteImage.setVisibility(View.GONE);
		}
		Series series = null;
		if (activity instanceof ActivityUserSeriesFollow) {
			ActivityUserSeriesFollow act = (ActivityUserSeriesFollow) activity;
			series = act.getRelatedObject();
		} else if (activity instanceof ActivityDeviceSeriesFollow) {
			ActivityDeviceSeriesFollow act = (ActivityDeviceSeriesFollow) activity;
			series = act.getRelatedObject();
		}

		if (series != null) {
			holder.Title.setText(series.getName());
			holder.Statics.setVisibility(View.GONE);
			if (isTVSeries(series)) {

				Video video = series.getLatestVideo();
				if (video != null) {
					holder.UpdateState.setVisibility(View.VISIBLE);
					// Example: latest episode 12 of 24 total gives "更新到12集", while latest 24 of
					// 24, or more, gives "24集全".
					if (video.getNumber() < series.getTotalEpisodeCount()) {
						holder.UpdateState.setText("更新到" + video.getNumber() + "集");
					} else {
						holder.UpdateState.setText(series.getTotalEpisodeCount()
								+ "集全");
					}
					// The badge is the latest episode number minus the viewed count, e.g. 12 − 9
					// shows 3. A viewed count of 0 hides the badge, and so does a result of zero
					// or less.
					int viewed = OcherUtils.getSeriesViewedNumber(series.getId());
					int unUpdate = video.getNumber() - viewed;
					if (viewed != 0 && unUpdate > 0) {
						holder.UpdateTip.setText(String.valueOf(unUpdate));
						holder.UpdateTip.setVisibility(View.VISIBLE);
					} else {
						holder.UpdateTip.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.UpdateState.setVisibility(View.GONE);
					holder.UpdateTip.setVisibility(View.INVISIBLE);
				}

				// The watched line shows only for a positive episode number; with no watched
				// video it is hidden.
				if (activity.getWatchedLatestVideo() != null) {
					int number = activity.getWatchedLatestVideo().getNumber();
					if (number > 0) {
						holder.FollowerState.setText("我看到：第" + number + "集");
						holder.FollowerState.setVisibility(View.VISIBLE);
					} else {
						holder.FollowerState.setVisibility(View.GONE);
					}
				} else {
					holder.FollowerState.setVisibility(View.GONE);
				}
			} else {
				StringBuilder builder = new StringBuilder();

				List<Tag> tags = series.getTags();
				// A series that is not a TV series shows up to its first four tag names, each
				// followed by a space, in place of episode info.
				for (int j = 0; j < 4 && j < tags.size(); j++) {
					Tag tag = tags.get(j);
					builder.append(tag.getName()).append(" ");
				}
				holder.UpdateState.setText(builder.toString());
				holder.UpdateState.setVisibility(View.VISIBLE);
				holder.UpdateTip.setVisibility(View.INVISIBLE);
				holder.FollowerState.setVisibility(View.GONE);
			}

			if (series.getScore() != null && series.getScore() > 0) {
				// one star per two points of score, rounded up
				StringBuilder builder = new StringBuilder();
				// For a score of 7 the loop runs while j < 3.5, so j is 0 to 3 and four stars are
				// drawn; a score of 8 also gives four.
				for (int j = 0; j < series.getScore() / 2.0; j++) {
					builder.append("★");
				}
				holder.Statics.setText(builder.toString());
				holder.Statics.setVisibility(View.VISIBLE);
			} else {
				holder.Statics.setVisibility(View.GONE);
			}

			// A series without an image shows the placeholder.
			if (series.getImage() != null) {

				loadImage(series.getImage().getUrl(), holder.Image);
			} else {
				loadImage(null, holder.Image);
			}

		}

		view.setOnClickListener(onClickListener);
		return view;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	@Override
	public boolean setListData(List<Activity> data) {
		activityUserSeriesFollows = data;
		notifyDataSetChanged();
		return false;
	}
}
