/*
 * A user's follow of a series.
 */
package tv.renvalio.android.data;

public class ActivityUserSeriesFollow extends Activity {
    private static final long serialVersionUID = 1L;
}
