/*
 * Lists VideoPlaySelectionItem rows, each with a name and an optional icon taken from a raw
 * resource named by the item. The constructor checks once whether any item's icon name resolves to
 * a raw resource. If none does, every row hides its image view. The list passed in is kept as the
 * backing data.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.ocher.lewa.R;

/**
 *剧集选择页 Adapter
 */
public class VideoSelectionAdapter extends BaseAdapter {

	private boolean isIconExist = false;

	private final BaseActivity activity;

	private List<VideoPlaySelectionItem> videoPlaySelectionItems;

	public VideoSelectionAdapter(
			BaseActivity activity,
			List<VideoPlaySelectionItem> videoPlaySelectionItems) {
		this.activity = activity;
		this.videoPlaySelectionItems = videoPlaySelectionItems;
		// Stops at the first item whose icon name is non-empty and resolves to a raw resource;
		// getIdentifier returns 0 when the name is not found.
		for (VideoPlaySelectionItem v : videoPlaySelectionItems) {
			if (v.getIcon() != null && v.getIcon().length() != 0
					&& activity.getResources().getIdentifier(v.getIcon(), "raw",
							activity.getPackageName()) != 0) {
				isIconExist = true;
				break;
			}
		}
	}

	public int getCount() {
		return videoPlaySelectionItems.size();
	}

	public VideoPlaySelectionItem getItem(int position) {
		return videoPlaySelectionItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No view holder is used, so child views are looked up on every bind.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(
					R.layout.video_selection_element, null);

		VideoPlaySelectionItem videoPlaySelectionItem = getItem(position);
		convertView.setTag(R.id.Position, position);
		((TextView) convertView.findViewById(R.id.Name))
				.setText(videoPlaySelectionItem.getName());

		if (videoPlaySelectionItem.getIcon() != null
				&& videoPlaySelectionItem.getIcon().length() > 0) {
			int res_id = activity.getResources().getIdentifier(
					videoPlaySelectionItem.getIcon(), "raw",
					activity.getPackageName());
			((ImageView) convertView.findViewById(R.id.Image))
					.setImageResource(res_id);
		} else {
			((ImageView) convertView.findViewById(R.id.Image))
					.setImageDrawable(null);
		}
		// isIconExist is the same for every row, so either all rows hide the image view or none
		// do.
		if (!isIconExist)
			convertView.findViewById(R.id.Image)
					.setVisibility(View.GONE);

		return convertView;
	}
}
