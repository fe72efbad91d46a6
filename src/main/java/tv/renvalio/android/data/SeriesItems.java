/*
 * One series of an album.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * Read only from JSON, with no setters; either field is null when the JSON leaves it out.
 */
public class SeriesItems implements Serializable {
    private static final long serialVersionUID = 1L;

    private String seriesId;
    private String name;

    public String getSeriesId() {
        return seriesId;
    }

    public String getName() {
        return name;
    }
}
