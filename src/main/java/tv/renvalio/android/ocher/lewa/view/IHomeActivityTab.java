/*
 * Lifecycle callbacks that each home-screen tab implements.
 */
package tv.renvalio.android.ocher.lewa.view;

public interface IHomeActivityTab {
    void onCreate();
    void onPause();
    void onResume();
    void onDestroy();
    void onRefresh();
}
