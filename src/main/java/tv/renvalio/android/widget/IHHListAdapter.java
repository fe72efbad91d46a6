/*
 * A list adapter that an HHApiListLoader fills: it is handed all the rows loaded so far.
 */
package tv.renvalio.android.widget;

import java.util.List;

public interface IHHListAdapter<T> {
    List<T> getListData();

    /**
     * Shows the rows; true tells the loader that no more pages are to be loaded.
     */
    boolean setListData(List<T> data);
}
