/*
 * The album a series belongs to: the other series of the same show.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

public class SeriesAlbum implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SeriesItems> seriesItems;

    public List<SeriesItems> getSeriesItems() {
        return seriesItems;
    }
}
