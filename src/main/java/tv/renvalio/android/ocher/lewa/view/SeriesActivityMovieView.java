/*
 * Renders the movie detail screen of a SeriesActivity: the constructor inflates the series_movie
 * layout into the given container, and showSeries then fills each section from one Series object
 * and wires the click handlers. Handlers call back into the activity for playback, downloads and
 * tracking, and post follow, vote and tag-list requests through NetworkMgr. Several fields carry
 * state between calls: the selected video source, the current album and source pages, and the ids
 * and count of brief-comment tags already shown. showSeries must run before any further
 * showBriefCommentTags call, because that method reads the stored series and appends to the list
 * that showSeries reset.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.api.SeriesTagUnvoteApi;
import tv.renvalio.android.api.SeriesTagVoteApi;
import tv.renvalio.android.api.SeriesUnfollowApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesItems;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.ocher.lewa.DetailActivity;
import tv.renvalio.android.ocher.lewa.PageActivity;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SearchActivity;
import tv.renvalio.android.ocher.lewa.SeriesActivity;
import tv.renvalio.android.ocher.lewa.TagActivity;
import tv.renvalio.android.ocher.lewa.TagAddActivity;
import tv.renvalio.android.ocher.lewa.download.DownloadManager;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Looks up all of its widgets through the activity, so the layout inflated in the constructor has
 * to be part of that activity's view hierarchy.
 */
public class SeriesActivityMovieView implements ISeriesActivityView {
	/**
	 * Category passed to every trackEvent call here; getGAPrefix returns the same literal
	 * separately.
	 */
	private static final String GA_PREFIX = "series";
	private final SeriesActivity activity;
	private final SeriesTagBtnUpListener seriesTagBtnUpListener;
	private final TextView btnBriefCommentBottom;
	/**
	 * Ids of tags already handled since the last showSeries, including ones later dropped by the
	 * type filter, so a repeated page never adds duplicates.
	 */
	private final List<String> displayedSeriesTagIds;
	/**
	 * Set by showSeries; the add-tag button wired in showBriefCommentTags reads it later.
	 */
	private Series series;

	/**
	 * Album items of the current series; set by showAlbumView and read by showAlbum on every page
	 * change.
	 */
	private List<SeriesItems> seriesItems;
	private ImageView sourceIcon;
	private View sourceView;
	private View prevImage;
	private View nextImage;
	private View sourcePrevImage;
	private View sourceNextImage;
	/**
	 * The source label tapped last and the one tapped before it, so a new pick can recolor the
	 * previous label gray.
	 */
	private TextView cuSourceTextView;
	private TextView lastSourceTextView;

	/**
	 * One shared instance handles every vote button; the button's position, series and tag come
	 * from view tags that renderSeriesTagBtnUp stores.
	 */
	public class SeriesTagBtnUpListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag(R.id.Position);
			SeriesTag seriesTag = (SeriesTag) view.getTag(R.id.SeriesTag);
			Series series = (Series) view.getTag(R.id.Series);

			// The request is chosen from the state before the toggle below: a voted tag sends an
			// unvote.
			if (seriesTag.isVoted()) {
				NetworkMgr.getInstance().startSync(
						new SeriesTagUnvoteApi(seriesTag.getSeriesId(),
								seriesTag.getTagId()));
			} else {
				NetworkMgr.getInstance().startSync(
						new SeriesTagVoteApi(seriesTag.getSeriesId(),
								seriesTag.getTagId()));
			}

			// The count changes before the flag flips, so the sign follows the old state: a count
			// of 5 while voted becomes 4 and unvoted.
			seriesTag.setVoteCount(seriesTag.getVoteCount()
					+ (seriesTag.isVoted() ? -1 : 1));
			seriesTag.setVoted(!seriesTag.isVoted());
			// Reads the already flipped flag, so the unvote from the example above logs the
			// "unvote_" suffix.
			activity.trackEvent(
					GA_PREFIX,
					activity.category
							+ "_"
							+ (seriesTag.isVoted() ? "vote_" : "unvote_"));

			// Redraws the count and icon and stores the same tags on the view again.
			renderSeriesTagBtnUp(series, seriesTag, position, view);
		}
	}

	/**
	 * Clears the container and inflates the movie layout into it before any lookup; the bottom
	 * comment button is found only after inflation, so this order has to hold.
	 */
	public SeriesActivityMovieView(final SeriesActivity activity, ViewGroup view) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view.removeAllViews();
		inflater.inflate(R.layout.series_movie, view);

		this.activity = activity;
		this.seriesTagBtnUpListener = new SeriesTagBtnUpListener();
		this.btnBriefCommentBottom = (TextView) activity
				.findViewById(R.id.BtnBriefCommentBottom);
		this.displayedSeriesTagIds = new ArrayList<String>();
	}

	/**
	 * Shows a button labeled with the number of type-1 videos, or hides it when there are none; a
	 * tap lists them in a dialog and plays the chosen one.
	 */
	private void bindClipButton(final Series series) {
		ViewGroup btnClips = (ViewGroup) activity.findViewById(R.id.BtnClips);

		if (series.getVideosOfType(1) == null
				|| series.getVideosOfType(1).size() == 0) {
			btnClips.setVisibility(View.GONE);
		} else {
			((TextView) btnClips.findViewById(R.id.BtnClipsText))
					.setText("观看预告片 (" + series.getVideosOfType(1).size() + ")");
			btnClips.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("InlinedApi")
				@Override
				public void onClick(View view) {
					// The list is fetched again at click time, so it reflects the series as it is
					// when tapped.
					final List<Video> clips = series.getVideosOfType(1);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(activity,
									android.R.style.Theme_DeviceDefault_Dialog));

					String[] selection = new String[clips.size()];
					for (int i = 0; i < selection.length; i++) {
						Video video = clips.get(i);
						// Unnamed entries get a label numbered from their 1-based position, so the
						// third unnamed clip reads 预告片3.
						if (TextUtils.isEmpty(video.getName())) {
							selection[i] = "预告片" + (i + 1);
						} else {
							selection[i] = clips.get(i).getName();
						}
					}

					builder.setTitle("请选择预告片").setItems(selection,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Video video = clips.get(id);

									// Plays only the chosen clip's id, with 0 as the second
									// argument where the main play button passes -1.
									activity.requestForVideoPlay(
											new String[] { video.getId() }, 0);

									dialog.dismiss();
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.show();
				}
			});
		}
	}
	/**
	 * Blocks a second download of a series that already has a task with the same series name;
	 * otherwise hands off to the activity.
	 */
	private void bindDownButton(final Series series) {
		final Activity that = activity;
		activity.findViewById(R.id.MovieDownBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						if(DownloadManager.getDownloadInfo()!=null){
							for (int i = 0; i < DownloadManager.getDownloadInfo().size(); i++) {
								// Matching is by series name, not id, on each entry cast to
								// VideoDownloadInfo.
								if(series.getName().equals(((VideoDownloadInfo) DownloadManager.getDownloadInfo().get(i)).getSeriesName())){
									Toast.makeText(that,"下载任务已存在，请到下载管理中查看:)",Toast.LENGTH_SHORT).show();
									// After the toast this button stops taking clicks.
									v.setClickable(false);		
									return;
								}
							}
							activity.downBtnClick();
						}else{
							activity.downBtnClick();
						}
					}
				});
	}
	/**
	 * Sets the label and icon from the follow state and binds the toggle; the click handler calls
	 * this method again to refresh the label once the state has flipped.
	 */
	private void bindFollowButton(final Series series) {
		TextView button = (TextView) activity.findViewById(R.id.BtnFollow);
		if (series.isFollowed()) {
			button.setText("已收藏");
			activity.findViewById(R.id.FollowIcon).setVisibility(View.GONE);
		} else {
			button.setText("收  藏");
			activity.findViewById(R.id.FollowIcon).setVisibility(View.VISIBLE);
		}
		activity.findViewById(R.id.FollowView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads the state before the flip below: a followed series sends an
						// unfollow request.
						if (series.isFollowed()) {
							NetworkMgr.getInstance().startSync(
									new SeriesUnfollowApi(series.getId()));
							activity.trackEvent(GA_PREFIX, activity.category
									+ "_unfavor");
						} else {
							NetworkMgr.getInstance().startSync(
									new SeriesFollowApi(series.getId()));
							Toast.makeText(activity, "已添加到我的频道中 :)",
									Toast.LENGTH_SHORT).show();
							activity.trackEvent(GA_PREFIX, activity.category
									+ "_favor");
						}

						// Local state flips right away, without waiting for the request's result.
						series.setFollowed(!series.isFollowed());
						bindFollowButton(series);
					}
				});
	}

	/**
	 * With no type-0 videos the play area is disabled, the download button hidden and a "noplay"
	 * page view logged; otherwise a "play" page view is logged and the handler plays the videos of
	 * the selected source.
	 */
	private void bindPlayButton(final Series series) {
		LinearLayout playView = (LinearLayout) activity
				.findViewById(R.id.PlayView);
		TextView btnPlay = (TextView) activity.findViewById(R.id.BtnPlay);
		if (series.getVideosOfType(0) == null
				|| series.getVideosOfType(0).size() == 0) {
			btnPlay.setText("没有正片");
			btnPlay.setTextColor(Color.rgb(0x63, 0x63, 0x63));
			playView.setEnabled(false);
			activity.findViewById(R.id.MovieDownBtn).setVisibility(View.GONE);
			activity.trackPageView(GA_PREFIX + "/" + activity.category + "_"
					+ (series.isFollowed() ? "followed_" : "unfollowed_")
					+ "noplay");
		} else {
			activity.trackPageView(GA_PREFIX + "/" + activity.category + "_"
					+ (series.isFollowed() ? "followed_" : "unfollowed_")
					+ "play");
			playView.setEnabled(true);
			playView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					List<Video> videos = series.getVideosOfType(0);
					List<String> videoIds = new ArrayList<String>();
					// An empty selectedVideoSource means no source was picked, so every type-0
					// video is queued; otherwise only videos whose source equals it. With three
					// videos, two from source A, picking A queues those two.
					for (Video video : videos) {
						if (selectedVideoSource.equals("")) {
							videoIds.add(video.getId());
						} else if (selectedVideoSource.equals(video.getSource())) {
							videoIds.add(video.getId());
						}
					}
					// Reached when a source was picked but none of the videos come from it.
					if (videoIds.size() < 1) {
						Toast.makeText(activity, "未找到相关播放源，请尝试切换视频源",
								Toast.LENGTH_SHORT).show();
					} else {
						// activity.source becomes the first entry of the series' source order when
						// none was picked, and stays unchanged if that order is null or empty.
						if (selectedVideoSource.equals("")) {
							if (series.getVideoSourceOrder() != null
									&& series.getVideoSourceOrder().size() > 0) {
								activity.source = series
										.getVideoSourceOrder().get(0);
							}
						} else {
							activity.source = selectedVideoSource;
						}
						// Passes all queued ids in list order, with -1 as the second argument.
						activity.requestForVideoPlay(videoIds.toArray(new String[videoIds.size()]), -1);
						activity.trackEvent(GA_PREFIX, activity.category
								+ "_play");
					}
				}
			});
		}
	}

	/**
	 * Empty string means no source chosen; videoSourceClick sets it, and the play button and
	 * showVideoSource read it.
	 */
	private String selectedVideoSource = "";
	/**
	 * Hides the whole source section when the series has no source order; otherwise shows a
	 * summary of the first source and the total count, restores the expanded or collapsed state
	 * kept in isVideoSourceViewShow, and renders the paged source list.
	 */
	private void bindSourceButton(final Series series) {
		sourceIcon = (ImageView) activity.findViewById(R.id.SourceIcon);
		sourceView = activity.findViewById(R.id.SourceView);
		if (series.getVideoSourceOrder() == null
				|| series.getVideoSourceOrder().size() == 0) {
			activity.findViewById(R.id.sourceRelative).setVisibility(View.GONE);
		} else {
			activity.findViewById(R.id.SourceTitle).setVisibility(View.VISIBLE);
			sourceIcon.setVisibility(View.VISIBLE);
			if (isVideoSourceViewShow) {
				sourceIcon.setImageResource(R.drawable.multi_source_up);
				sourceView.setVisibility(View.VISIBLE);
			} else {
				sourceIcon.setImageResource(R.drawable.multi_source_down);
				sourceView.setVisibility(View.GONE);
			}
			TextView sourceTitle = (TextView) activity
					.findViewById(R.id.SourceTitle);
			// Sources [A, B, C] give the text 来自A等3个源.
			String sourceTextString = "来自" + series.getVideoSourceOrder().get(0)
					+ "等" + series.getVideoSourceOrder().size() + "个源";
			sourceTitle.setText(sourceTextString);
			sourceTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the panel; only opening is tracked.
					isVideoSourceViewShow = !isVideoSourceViewShow;
					if (isVideoSourceViewShow) {
						sourceIcon.setImageResource(R.drawable.multi_source_up);
						activity.trackEvent(GA_PREFIX, activity.category
								+ "_otherSource_open");
						sourceView.setVisibility(View.VISIBLE);
					} else {
						sourceIcon.setImageResource(R.drawable.multi_source_down);
						sourceView.setVisibility(View.GONE);
					}
				}
			});
			renderVideoSource(series.getVideoSourceOrder());
		}
	}

	/**
	 * Joins at most the first three tag names of the given type, one per line; returns an empty
	 * string when the list is null or empty, which showBasicInformation takes as the cue to hide
	 * the row.
	 */
	private String getBasicInformationFromTags(Series series, int type) {
		StringBuilder builder = new StringBuilder();
		List<Tag> tags = series.getTagsOfType(type);
		if (tags != null && tags.size() > 0) {
			for (int i = 0; i < 3 && i < tags.size(); i++) {
				if (i > 0) {
					builder.append("\n");
				}
				builder.append(tags.get(i).getName());
			}
			return builder.toString();
		}

		return builder.toString();
	}

	@Override
	public String getGAPrefix() {
		return "series";
	}

	/**
	 * Whether the source panel is expanded; it survives showSeries calls because bindSourceButton
	 * reads it to restore the panel.
	 */
	private boolean isVideoSourceViewShow = false;

	/**
	 * Stores position, series and tag on the wrapper so the shared SeriesTagBtnUpListener can read
	 * them back; called on first render and again after each vote.
	 */
	private void renderSeriesTagBtnUp(Series series, SeriesTag seriesTag,
			int position, View btnUpWrapper) {
		TextView btnText = (TextView) btnUpWrapper.findViewById(R.id.btnText);
		ImageView btnIcon = (ImageView) btnUpWrapper.findViewById(R.id.btnIcon);

		btnText.setText(String.valueOf(seriesTag.getVoteCount()));

		if (seriesTag.isVoted()) {
			btnIcon.setImageResource(R.drawable.digg_focus);
		} else {
			btnIcon.setImageResource(R.drawable.digg);
		}

		btnUpWrapper.setTag(R.id.Position, position);
		btnUpWrapper.setTag(R.id.Series, series);
		btnUpWrapper.setTag(R.id.SeriesTag, seriesTag);
		btnUpWrapper.setOnClickListener(seriesTagBtnUpListener);
	}

	/**
	 * Shows the tag's display name and opens TagActivity for it on tap; the vote button is
	 * rendered even when the tag is null, though the name and tap handler are then left unset.
	 */
	private void renderSeriesTagElement(final Series series,
			SeriesTag seriesTag, int position, View view) {
		// render name
		Tag tag = seriesTag.getTag();
		if (tag != null) {
			((TextView) view.findViewById(R.id.Name)).setText(tag
					.getDisplayedName());
			// The tag travels on the view, and the click handler reads it back from there.
			view.setTag(tag);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tag tag = (Tag) view.getTag();

					Intent intent = new Intent(activity, TagActivity.class);
					intent.putExtra("tagId", tag.getId());
					// CLEAR_TOP clears activities above an existing TagActivity in the task
					// instead of stacking another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.trackEvent(GA_PREFIX, activity.category + "_tag");
				}
			});
		}

		// render vote button
		renderSeriesTagBtnUp(series, seriesTag, position,
				view.findViewById(R.id.btnUp));
	}

	/**
	 * Shared by all album labels; each label's tag holds its SeriesItems, and an item without a
	 * series id does nothing.
	 */
	private final View.OnClickListener albumClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SeriesItems item = (SeriesItems) v.getTag();
			if (item != null) {
				if (item.getSeriesId() != null) {
					Intent intent = new Intent(activity, SeriesActivity.class);
					intent.putExtra("seriesId", item.getSeriesId());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			}
		}
	};

	/**
	 * Zero-based album page, total pages and items per page; the page size may not exceed the four
	 * label ids used in showAlbum.
	 */
	private int albumCuPage = 0;
	private int albumTotalPage = 1;
	private int albumPageSize = 4;
	/**
	 * Number of brief-comment tags rendered since the last showSeries; it serves both as each new
	 * element's position and as the offset for loading more.
	 */
	private int briefCommentTagCount = 0;

	/**
	 * Page count is a ceiling: 9 sources at 4 per page give 9 / 4 = 2, plus 1 for the remainder,
	 * so 3 pages. The prev and next arrows then step videoSourceCuPage and redraw the list.
	 */
	private void renderVideoSource(final List<String> videoSources) {
		videoSourceTotalPage = videoSources.size() / videoSourcePageSize;
		if (videoSources.size() % videoSourcePageSize != 0) {
			videoSourceTotalPage++;
		}
		sourcePrevImage = activity.findViewById(R.id.SourcePrevPage);
		sourceNextImage = activity.findViewById(R.id.SourceNextPage);
		sourcePrevImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow hides on reaching page 0, so it can't step below zero; the next arrow
				// is shown again.
				videoSourceCuPage--;
				if (videoSourceCuPage == 0) {
					sourcePrevImage.setVisibility(View.GONE);
				}
				sourceNextImage.setVisibility(View.VISIBLE);

				showVideoSource(videoSources);
			}
		});
		sourceNextImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoSourceCuPage++;
				// Hides next on the last page, which in the example above is reached when the
				// zero-based page becomes 2.
				if (videoSourceCuPage + 1 == videoSourceTotalPage) {
					sourceNextImage.setVisibility(View.GONE);
				}
				sourcePrevImage.setVisibility(View.VISIBLE);

				showVideoSource(videoSources);
			}
		});
		// Initial arrow state comes from the page kept in the field, which is not reset here.
		if (videoSourceCuPage == 0) {
			sourcePrevImage.setVisibility(View.GONE);
		}
		// With a single page both arrows end up hidden.
		if (videoSourceCuPage + 1 == videoSourceTotalPage) {
			sourceNextImage.setVisibility(View.GONE);
		}

		showVideoSource(videoSources);
	}

	private int videoSourceCuPage = 0;
	private int videoSourceTotalPage = 1;
	private int videoSourcePageSize = 4;

	/**
	 * Fills four labels from the current page: slot i shows item i + 4 × albumCuPage, so page 1
	 * shows items 4 to 7. The current series is red and not clickable, the others get albumClick.
	 * Slots past the end, and the divider to their left, become INVISIBLE so the row keeps its
	 * layout.
	 */
	private void showAlbum(Series series) {
		int[] pageID = { R.id.Page1, R.id.Page2, R.id.Page3, R.id.Page4 };
		int[] divID = { R.id.Page12Div, R.id.Page23Div, R.id.Page34Div };
		for (int i = 0; i < albumPageSize; i++) {
			if (i + albumPageSize * albumCuPage < seriesItems.size()) {
				TextView textView = (TextView) activity
						.findViewById(pageID[i]);
				textView.setTag(seriesItems.get(i + albumPageSize * albumCuPage));
				textView.setText(seriesItems.get(i + albumPageSize * albumCuPage)
						.getName());
				textView.setVisibility(View.VISIBLE);
				if (series.getId().equals(
						seriesItems.get(i + albumPageSize * albumCuPage)
								.getSeriesId())) {
					textView.setTextColor(activity.getResources().getColor(
							R.color.channel_red));
					textView.setClickable(false);
				} else {
					textView.setTextColor(activity.getResources().getColor(
							R.color.shallow_text_gray));
					textView.setOnClickListener(albumClick);
				}
				// Divider i - 1 sits between slots i - 1 and i, so it is shown only together with
				// slot i.
				if (i > 0) {
					activity.findViewById(divID[i - 1]).setVisibility(
							View.VISIBLE);
				}
			} else {
				activity.findViewById(pageID[i]).setVisibility(View.INVISIBLE);
				if (i > 0) {
					activity.findViewById(divID[i - 1]).setVisibility(
							View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Opens SearchActivity with the tapped button's text as the tag name and logs that text.
	 */
	public class TagListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Button b = (Button) view;
			Intent intent = new Intent(activity, SearchActivity.class);
			intent.putExtra("tagName", b.getText());
			activity.startActivity(intent);
			activity.trackEvent(GA_PREFIX, activity.category + "_tag"
					+ b.getText());
		}
	}

	/**
	 * Leaves the album section untouched when there are no items; otherwise computes a ceiling
	 * page count, wires the arrows and opens on the page that holds the current series.
	 */
	private void showAlbumView(final Series series) {
		if (series.getSeriesAlbum() == null
				|| series.getSeriesAlbum().getSeriesItems() == null
				|| series.getSeriesAlbum().getSeriesItems().size() == 0) {

		} else {
			activity.findViewById(R.id.AlbumView).setVisibility(View.VISIBLE);
			this.seriesItems = series.getSeriesAlbum().getSeriesItems();
			albumTotalPage = this.seriesItems.size() / albumPageSize;
			if (this.seriesItems.size() % albumPageSize != 0) {
				albumTotalPage++;
			}

			prevImage = activity.findViewById(R.id.PrevPage);
			nextImage = activity.findViewById(R.id.NextPage);
			prevImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					albumCuPage--;
					if (albumCuPage == 0) {
						prevImage.setVisibility(View.INVISIBLE);
					}
					nextImage.setVisibility(View.VISIBLE);

					showAlbum(series);
				}
			});
			nextImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					albumCuPage++;
					if (albumCuPage + 1 == albumTotalPage) {
						nextImage.setVisibility(View.INVISIBLE);
					}
					prevImage.setVisibility(View.VISIBLE);

					showAlbum(series);
				}
			});

			// start on the page that holds the current series
			for (int i = 0; i < seriesItems.size(); i++) {
				// Index i falls on page i / 4, so a current series at index 5 opens page 1; if it
				// isn't found, albumCuPage keeps its previous value.
				if (series.getId().equals(seriesItems.get(i).getSeriesId())) {
					albumCuPage = i / albumPageSize;
					break;
				}
			}
			// Album arrows use INVISIBLE rather than GONE, unlike the source arrows.
			if (albumCuPage == 0) {
				prevImage.setVisibility(View.INVISIBLE);
			}
			if (albumCuPage + 1 == albumTotalPage) {
				nextImage.setVisibility(View.INVISIBLE);
			}

			showAlbum(series);
		}
	}

	/**
	 * Joins the aliases with commas behind a prefix, or hides the row when there are none.
	 */
	private void showAlias(Series series) {
		List<String> alias = series.getAlias();

		TextView aliasText = (TextView) activity.findViewById(R.id.Alias);
		View wrapper = activity.findViewById(R.id.AliasWrapper);

		if (alias == null || alias.size() <= 0) {
			wrapper.setVisibility(View.GONE);
		} else {
			aliasText.setText("别名："
					+ JavaLangUtils.implode(alias.toArray(), ","));
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the wrapper when the joined text is empty.
	 */
	private void showBasicInformation(View wrapperView, TextView textView,
			Series series, int type) {
		textView.setText(getBasicInformationFromTags(series, type));
		if (TextUtils.isEmpty(textView.getText())) {
			wrapperView.setVisibility(View.GONE);
		}
	}

	/**
	 * Pairs the two rows with tag types 7 and 3 in order; all three arrays have to stay as long as
	 * the loop bound.
	 */
	private void showBasicInformationFromTags(Series series) {
		View[] wrapperViews = { activity.findViewById(R.id.DirectorWrapper),
				activity.findViewById(R.id.ActorWrapper) };
		TextView[] textViews = { (TextView) activity.findViewById(R.id.Director),
				(TextView) activity.findViewById(R.id.Actor) };
		int[] types = { 7, 3 };

		for (int i = 0; i < 2; i++) {
			showBasicInformation(wrapperViews[i], textViews[i], series, types[i]);
		}
	}

	/**
	 * Appends an element for each unseen tag whose type is 9 or 3, then sets the bottom button:
	 * with fewer than three new tags it opens TagAddActivity for the series, otherwise it asks for
	 * seven more tags starting at briefCommentTagCount through the activity's seriesTagIndexApi.
	 */
	@Override
	public void showBriefCommentTags(List<SeriesTag> seriesTags) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.BriefCommentTagList);
		int newBriefCommentTagCount = 0;

		for (SeriesTag seriesTag : seriesTags) {
			// Ids are recorded before the type filter, so a filtered-out tag is never reconsidered
			// either.
			if (displayedSeriesTagIds.contains(seriesTag.getId())) {
				continue;
			} else {
				displayedSeriesTagIds.add(seriesTag.getId());
			}

			Tag tag = seriesTag.getTag();
			if (tag == null
					|| (tag.getT() != 9 && tag.getT() != 3)) {
				continue;
			}

			// add element
			View view = inflater.inflate(R.layout.series_tag_item, null);
			// Inserts before the last child, which stays at the end; showSeries likewise removes
			// every child except that last one.
			layout.addView(view, layout.getChildCount() - 1);
			renderSeriesTagElement(series, seriesTag, briefCommentTagCount,
					view);

			briefCommentTagCount++;
			newBriefCommentTagCount++;
		}

		// Counts only this call's additions: a batch adding 2 tags shows the add button even if
		// earlier batches added many.
		if (newBriefCommentTagCount < 3) {
			btnBriefCommentBottom.setText("添加标签");
			btnBriefCommentBottom.setEnabled(true);
			btnBriefCommentBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, TagAddActivity.class);
					intent.putExtra("series", series);
					activity.startActivity(intent);
					activity.trackEvent(GA_PREFIX, activity.category + "_addtag2");
				}
			});
		} else {
			btnBriefCommentBottom.setText("更多");
			btnBriefCommentBottom.setEnabled(true);
			btnBriefCommentBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnBriefCommentBottom.setText("正在加载...");
					// Disabled while loading so repeated taps don't start parallel requests.
					btnBriefCommentBottom.setEnabled(false);

					activity.seriesTagIndexApi.setLimit(7);
					// The offset is the number of tags fetched so far, shown or filtered out.
					activity.seriesTagIndexApi.setOffset(displayedSeriesTagIds.size());
					NetworkMgr.getInstance().startSync(
							activity.seriesTagIndexApi);
				}
			});
		}
	}

	/**
	 * Sets the notice text with its red link-styled phrase and opens PageActivity at the notice
	 * page on tap.
	 */
	private void showCopyRight() {
		((TextView) activity.findViewById(R.id.CopyRightText))
				.setText(Html
						.fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#BF1313'>版权通知</font>"));
		activity.findViewById(R.id.CopyRightText).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, PageActivity.class);
						intent.putExtra("title", "版权通知");
						intent.putExtra("pageUrl",
								"http://videoapp.example/page/video_copyright_issue/");
						activity.startActivity(intent);
					}
				});
	}

	private void showImage(Series series) {
		// Loads through the global ImageLoader; the view is left as it is when there is no image
		// or URL.
		if (series.getImage() != null && series.getImage().getUrl() != null) {
			ImageView image = (ImageView) activity.findViewById(R.id.Image);
			ImageLoader.getInstance().displayImage(series.getImage().getUrl(),
					image);
		}
	}

	/**
	 * A tap on the intro opens DetailActivity with the whole series; with no intro a placeholder
	 * text shows and no handler is set.
	 */
	private void showIntro(final Series series) {
		if (!TextUtils.isEmpty(series.getIntro())) {
			((TextView) activity.findViewById(R.id.Intro)).setText(series.getIntro());
			activity.findViewById(R.id.IntroWrap).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(activity, DetailActivity.class);
							intent.putExtra("series", series);
							activity.startActivity(intent);
							activity.trackEvent(GA_PREFIX, activity.category
									+ "_intro");
						}
					});
		} else {
			((TextView) activity.findViewById(R.id.Intro)).setText("暂时没有简介哦～");
		}
	}

	private void showName(Series series) {
		if (!TextUtils.isEmpty(series.getName())) {
			((TextView) activity.findViewById(R.id.Title)).setText(series.getName());
		}
	}

	private void showReleasedTime(Series series) {
		if (series.getReleasedTime() == null) {
			activity.findViewById(R.id.ReleasedTimeWrapper)
					.setVisibility(View.GONE);
		} else {
			// Released time is in seconds and is scaled to milliseconds; a date that falls on
			// January 1 is shown as just its year, because "-01-01" is stripped from the formatted
			// text.
			Date date = new Date(series.getReleasedTime() * 1000L);
			SimpleDateFormat year = new SimpleDateFormat("yyyy-MM-dd", new Locale(
					"CN"));
			String dateText = year.format(date).replace("-01-01", "");
			TextView textView = (TextView) activity
					.findViewById(R.id.ReleasedTime);
			textView.setText(dateText);
		}
	}

	/**
	 * Shows one star per two points, rounded up: 7 gives 3.5, so the loop runs for i = 0 to 3 and
	 * draws four stars, and 8 gives exactly four. A missing or non-positive score hides the row.
	 */
	private void showScore(Series series) {
		if (series.getScore() == null || series.getScore() <= 0.0) {
			activity.findViewById(R.id.ScoreWrapper).setVisibility(View.GONE);
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < series.getScore() / 2.0; ++i) {
				sb.append("★");
			}
			((TextView) activity.findViewById(R.id.Score)).setText(sb.toString());
		}
	}

	@Override
	public void showSeries(final Series series) {
		this.series = series;

		bindFollowButton(series);
		bindPlayButton(series);
		bindClipButton(series);
		bindDownButton(series);
		bindSourceButton(series);
		showAlbumView(series);
		showCopyRight();
		showAlias(series);
		showBasicInformationFromTags(series);
		showImage(series);
		showIntro(series);
		showName(series);
		showReleasedTime(series);
		showScore(series);

		LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.BriefCommentTagList);
		// Keeps the final child, the same one showBriefCommentTags inserts before.
		layout.removeViews(0, (layout.getChildCount() - 1));
		briefCommentTagCount = 0;
		displayedSeriesTagIds.clear();
		showBriefCommentTags(series.getSeriesTags());
	}

	/**
	 * Same slot layout as showAlbum: slot i shows source i + 4 × videoSourceCuPage; the selected
	 * source is red and not clickable, the others get videoSourceClick.
	 */
	private void showVideoSource(List<String> videoSources) {

		int[] pageID = { R.id.SourcePage1, R.id.SourcePage2, R.id.SourcePage3,
				R.id.SourcePage4 };
		int[] divID = { R.id.SourcePage12Div, R.id.SourcePage23Div,
				R.id.SourcePage34Div };
		for (int i = 0; i < videoSourcePageSize; i++) {
			if (i + videoSourcePageSize * videoSourceCuPage < videoSources.size()) {
				TextView textView = (TextView) activity.findViewById(pageID[i]);
				textView.setTag(videoSources.get(i + videoSourcePageSize
						* videoSourceCuPage));
				textView.setText(videoSources.get(i + videoSourcePageSize
						* videoSourceCuPage));
				textView.setVisibility(View.VISIBLE);

				if (videoSources.get(i + videoSourcePageSize * videoSourceCuPage)
						.equals(selectedVideoSource)) {
					textView.setTextColor(activity.getResources().getColor(
							R.color.channel_red));
					textView.setClickable(false);
				} else {
					textView.setTextColor(activity.getResources().getColor(
							R.color.shallow_text_gray));
					textView.setOnClickListener(videoSourceClick);
				}
				if (i > 0) {
					activity.findViewById(divID[i - 1]).setVisibility(
							View.VISIBLE);
				}
			} else {
				activity.findViewById(pageID[i]).setVisibility(View.INVISIBLE);
				if (i > 0) {
					activity.findViewById(divID[i - 1]).setVisibility(
							View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Records the tapped label's source string as the selection and moves the red highlight from
	 * the previously tapped label to this one, without redrawing the list.
	 */
	private View.OnClickListener videoSourceClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectedVideoSource = (String) v.getTag();
			lastSourceTextView = cuSourceTextView;
			cuSourceTextView = (TextView) v;

			if (lastSourceTextView != null) {
				lastSourceTextView.setTextColor(activity.getResources()
						.getColor(R.color.source_gray_text));
			}
			if (cuSourceTextView != null) {
				cuSourceTextView.setTextColor(activity.getResources().getColor(
						R.color.channel_red));
			}
			activity.trackEvent(GA_PREFIX, activity.category
					+ "_otherSource_click");
		}
	};

	/**
	 * The view keeps no per-video state, so a watched notification changes nothing here.
	 */
	@Override
	public void videoWatched(Series series, String video) {
		return;
	}

	/**
	 * Returns the bitmap behind the poster view, or null when the layout has no Image view; the
	 * drawable is cast to BitmapDrawable to read it.
	 */
	@Override
	public Bitmap getBitmapFromImage() {
		Bitmap bitmap = null;

		if (activity.findViewById(R.id.Image) == null) {
			// do nothing
		} else {
			ImageView image = (ImageView) activity.findViewById(R.id.Image);
			bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		}

		return bitmap;
	}
}
