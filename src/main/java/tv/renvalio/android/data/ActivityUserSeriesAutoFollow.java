/*
 * A series a user follows by watching it: the play record.
 */
package tv.renvalio.android.data;

public class ActivityUserSeriesAutoFollow extends ActivityUserSeriesFollow {
    private static final long serialVersionUID = 1L;
}
