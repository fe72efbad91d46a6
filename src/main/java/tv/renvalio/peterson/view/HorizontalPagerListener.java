/*
 * Told by a HorizontalPager when it settles on a screen and when it scrolls.
 */
package tv.renvalio.peterson.view;

public interface HorizontalPagerListener {
    void onScreenSwitch(int screen);

    void onScrollChanged(int l, int t, int oldl, int oldt);
}
