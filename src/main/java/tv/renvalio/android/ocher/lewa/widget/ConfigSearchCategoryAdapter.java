/*
 * Lists configured search categories as rows of title, description and image, and opens a
 * category's URL when its row is clicked. getView binds each row through a cached ViewHolder and
 * tags the row with its ConfigSearchCategory. The single shared CategoryListener reads that tag
 * back on click, and setListData swaps in the caller's list and refreshes.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ConfigSearchCategory;
import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class ConfigSearchCategoryAdapter extends ImageAdapter implements
        IHHListAdapter<ConfigSearchCategory> {

    private class ViewHolder {

        public TextView Desc;
        public ImageView Image;
        public TextView Title;
    }

    public class CategoryListener implements View.OnClickListener {

        public void onClick(View view) {
            // The category comes from the tag getView set on this row. Example: url "x?a=1" and
            // title "T" give "x?a=1&title=T". The title is appended as is, and a null url becomes
            // the text "null" through String.valueOf.
            ConfigSearchCategory category = (ConfigSearchCategory)view.getTag(R.id.ConfigSearchCategory);
            // open the category url with its title appended as a query parameter
            OcherUtils.openUrl(activity, (new StringBuilder(String
                    .valueOf(category.getUrl())))
                    .append("&")
                    .append("title")
                    .append("=")
                    .append(category.getTitle())
                    .toString());
            // The event label is the category title, under the prefix given at construction.
            activity.trackEvent(prefix, category.getTitle());
        }

    }

    private final BaseActivity activity;
    private final CategoryListener categoryListener;
    private List<ConfigSearchCategory> configSearchCategories;
    private final String prefix;

    public ConfigSearchCategoryAdapter(BaseActivity baseActivity, String prefix) {
        activity = baseActivity;
        configSearchCategories = new ArrayList<ConfigSearchCategory>();
        this.prefix = prefix;
        categoryListener = new CategoryListener();
    }

    public int getCount() {
        return configSearchCategories.size();
    }

    public int getDefaultImageResource() {
        return R.raw.default_image;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public List<ConfigSearchCategory> getListData() {
        return configSearchCategories;
    }

    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated and its three views are looked up once; a recycled row reuses the
        // holder kept in its default tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(
                    R.layout.config_search_category_element, null);

            holder = new ViewHolder();
            holder.Image = (ImageView) view.findViewById(R.id.Image);
            holder.Title = (TextView) view.findViewById(R.id.Title);
            holder.Desc = (TextView) view.findViewById(R.id.Desc);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ConfigSearchCategory configSearchCategory = configSearchCategories
                .get(position);
        holder.Title.setText(configSearchCategory.getTitle());
        holder.Desc.setText(configSearchCategory.getDesc());
        // A category without an image URL shows the placeholder.
        if (configSearchCategory.getImageUrl() != null) {
            loadImage(configSearchCategory.getImageUrl(), holder.Image);
        } else {
            loadImage(null, holder.Image);
        }
        // The category goes under its own keyed tag so it does not overwrite the ViewHolder held
        // in the default tag.
        view.setTag(R.id.ConfigSearchCategory, configSearchCategory);
        view.setOnClickListener(categoryListener);
        return view;
    }

    /**
     * The adapter keeps the given list itself rather than a copy.
     */
    public boolean setListData(List<ConfigSearchCategory> list) {
        configSearchCategories = list;
        notifyDataSetChanged();
        return false;
    }
}
