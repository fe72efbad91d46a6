/*
 * A device's follow of a series, made while nobody was signed in.
 */
package tv.renvalio.android.data;

public class ActivityDeviceSeriesFollow extends Activity {
    private static final long serialVersionUID = 1L;
}
