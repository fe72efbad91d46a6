/*
 * Shows video download tasks as rows with an icon, title, status text and progress bar, and lets
 * callers add, remove, complete or update tasks. Full redraws go through getView. completeItem and
 * updateItem instead patch a single on-screen row through the ListView given to setList, and fall
 * back to notifyDataSetChanged when that row is not laid out. Tasks are matched with
 * VideoDownloadInfo.equals, and both patch paths reach a row's ViewHolder through the
 * R.id.downList tag that getView sets. The list passed to the constructor is used directly, so
 * changes made here show in the caller's list.
 */
package tv.renvalio.android.ocher.lewa.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.lewa.R;

public class DownloadingAdapter extends BaseAdapter {
    
    public class ViewHolder {
        
        public ImageView icon;
        public TextView info;
        public ProgressBar progressBar;
        public TextView title;
    }
    
    private BaseActivity activity;    
    List<VideoDownloadInfo> data;
    /**
     * Must be set through setList before completeItem or updateItem run, because both read it
     * without a null check.
     */
    private ListView listView;
    
    private boolean isEdit = false;
    public DownloadingAdapter(BaseActivity context, List<VideoDownloadInfo> data) {
        this.activity = context;
        this.data = data;

    }
    /**
     * A null task is ignored.
     */
    public void addItem(VideoDownloadInfo task) {
        if (task != null) {
            data.add(0, task); // 加到列表最前面
            notifyDataSetChanged();
        }
    }
    
    /**
     * Only the first task equal to the given one is marked complete; with no match, nothing
     * changes.
     */
    public void completeItem(VideoDownloadInfo task) {
        if (data != null) {
            for (int i = 0; i < getCount(); i++) {
               
                VideoDownloadInfo info = data.get(i);                
                if (info.equals(task)) {
                    // 4: download complete
                    info.setState(4);
                    
                    // The row's index among visible children is its list index minus the first
                    // visible position, e.g. item 7 with first visible 5 is child 2.
                    int visiblePos = listView.getFirstVisiblePosition();

                    int offset = i - visiblePos;
                    // A negative offset means the row is scrolled above the screen. The new state
                    // is already stored in data, so getView shows it when the row comes back.
                    if ((offset) < 0) {
                        return;
                    }
                    View view = listView.getChildAt(offset);
                    // A missing child means the row lies past the last laid-out view, so a full
                    // refresh is used instead.
                    if (view == null) {
                        notifyDataSetChanged();
                        return;
                    }
                    ViewHolder holder = (ViewHolder) view.getTag(R.id.downList);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.icon_play);
                    holder.info.setText("完成下载");
                    // Re-tags the row with the stored task so the R.id.Url tag matches the updated
                    // entry.
                    view.setTag(R.id.Url, data.get(i));
                    return;
                }
            }
        }
    }
    
    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }
    
    public List<VideoDownloadInfo> getData() {
        return data;
    }
    
    @Override
    public Object getItem(int position) {    
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(
                  R.layout.download_list_item, null);

            holder.icon = (ImageView) convertView
                      .findViewById(R.id.list_image_icon);
            holder.info = (TextView) convertView
                      .findViewById(R.id.list_info);
            holder.title = (TextView) convertView
                      .findViewById(R.id.list_title);
            holder.progressBar = (ProgressBar) convertView
                      .findViewById(R.id.list_progress_bar);
            // The holder is stored under R.id.downList, the same key completeItem and updateItem
            // use to reach a visible row.
            convertView.setTag(R.id.downList, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.downList);
        }
        

        VideoDownloadInfo task = data.get(position);
        // Capping at 99 keeps downloading and paused rows from showing 100%, e.g. a reported 100
        // shows as 99. The same capped value drives the progress bar below.
        int percent = Math.min(99, task.getDownloadPercent());
        // states: 1 downloading, 2 paused, 3 waiting, 4 complete
        switch (task.getState()) {
            case 1:
                holder.icon.setImageResource(R.drawable.icon_pause);
                StringBuilder builder = new StringBuilder();
                builder.append("正在下载 ")
                       .append("  ")
                       .append(percent).append("%  ")              
                       .append(StorageUtils.size(task.getTotalSize(), "未知大小"));
                holder.info.setText(builder.toString());
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.icon_download);
                holder.info.setText("正在等待");
                holder.progressBar.setVisibility(View.GONE);               
                break;
                
            case 2:
                holder.icon.setImageResource(R.drawable.icon_download);
                holder.progressBar.setVisibility(View.VISIBLE);
                StringBuilder pauseBuilder = new StringBuilder();
                pauseBuilder.append("任务暂停")
                           .append("  ")
                           .append(percent).append("%  ")
                           .append(StorageUtils.size(task.getTotalSize(), "未知大小"));
                holder.info.setText(pauseBuilder.toString());
                break;    
            case 4:
                holder.icon.setImageResource(R.drawable.icon_play);
                holder.info.setText("完成下载");
                holder.progressBar.setVisibility(View.GONE);                
        }
        
        // Edit mode replaces the icon the state switch chose with the delete icon.
        if (isEdit) {
            holder.icon.setImageResource(R.drawable.icon_delete);
        }
        holder.title.setText(task.getTitle());
        holder.progressBar.setProgress(percent);       

        convertView.setTag(R.id.Url, task);

        return convertView;
    }
    
    /**
     * Removes by index; an out-of-range index throws from List.remove.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Removes only the first task equal to the given one; with no match, the list and view stay
     * unchanged.
     */
    public void removeItem(VideoDownloadInfo task) {
        
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).equals(task)) {               
                    data.remove(i);
                    notifyDataSetChanged();
                    return;                
                }               
            }
        }
    }
    
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }
    
    public void setList(ListView listView) {
        this.listView = listView;
    }
    
    public void updateItem(VideoDownloadInfo task) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                VideoDownloadInfo info = data.get(i);
                if (info.equals(task)) {
                    // paused (2) and complete (4) items are not updated
                    if (info.getState() != 2
                            && info.getState() != 4) {
                        // The stored entry is replaced by the incoming object, so later matches
                        // and redraws use its values.
                        data.set(i, task);
                        int visiblePos = listView.getFirstVisiblePosition();
                        int offset = i - visiblePos;
                        if ((offset) < 0) {
                            return;
                        }
                        View view = listView.getChildAt(offset);
                        if (view == null) {
                            notifyDataSetChanged();
                            return;
                        }
                        ViewHolder holder = (ViewHolder) view
                                .getTag(R.id.downList);

                        // A recycled row may have its bar hidden, so it is shown again before the
                        // progress is set.
                        if (!holder.progressBar.isShown()) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        // The bar takes the raw percent, while the text below uses the value
                        // capped at 99.
                        holder.progressBar.setProgress(task.getDownloadPercent());
                        StringBuilder builder = new StringBuilder();
                        int percent = Math.min(99, task.getDownloadPercent());
                        builder.append("正在下载 ")
                                .append("  ")
                                .append(percent).append("%  ")   
                                .append(StorageUtils.size(task.getTotalSize(), "0"));                              
                                
                        holder.info.setText(builder.toString());
                        holder.icon.setImageResource(isEdit ? R.drawable.icon_delete : R.drawable.icon_pause);
                        // The row now stands for the incoming object, as getView would tag it.
                        view.setTag(R.id.Url, task);
                        return;
                    }
                    // An equal task found in state 2 or 4 ends the search without touching data or
                    // the view.
                    return;
                }
            }

        }

    }
}
