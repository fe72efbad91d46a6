/*
 * A series a device follows by watching it: the play record while nobody is signed in.
 */
package tv.renvalio.android.data;

public class ActivityDeviceSeriesAutoFollow extends ActivityDeviceSeriesFollow {
    private static final long serialVersionUID = 1L;
}
