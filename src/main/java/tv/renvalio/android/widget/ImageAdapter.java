/*
 * A list adapter whose rows show images loaded by Universal Image Loader, with a placeholder
 * while an image loads and for a missing one.
 */
package tv.renvalio.android.widget;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ImageAdapter extends BaseAdapter {
    public static final DisplayImageOptions.Builder DEFAULT_DISPLAY_IMAGE_OPTIONS_BUILDER =
            new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);

    /**
     * The placeholder of this adapter's images.
     */
    public abstract int getDefaultImageResource();

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, getDefaultImageResource());
    }

    public void loadImage(String url, ImageView imageView, int placeholderResId) {
        DisplayImageOptions options = DEFAULT_DISPLAY_IMAGE_OPTIONS_BUILDER
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId).build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}
