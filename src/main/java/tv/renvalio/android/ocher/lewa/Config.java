/*
 * Holds compile-time settings for this build: feature switches, numeric button color codes and
 * string keys. The switches and strings are static final constants, so they are inlined where they
 * are read and a change needs the callers recompiled. HomeActivity, for example, reads
 * ADD_SHORTCUT_VERIFICATION_AT_FIRST_START.
 */
package tv.renvalio.android.ocher.lewa;

/**
 * The int color codes follow the numbering in ViewUtils.renderTextViewColor, where 2 selects the
 * red text color state list and the red background drawable.
 */
public final class Config {
  /**
   * Each ORIGINAL and LEWA pair names two key strings. The unsuffixed keys further down reuse
   * these exact strings: the ORIGINAL variant for about-us and play-in-app, and the LEWA variant
   * for the app, tag and series sharing keys.
   */
  public static final String UMENG_KEY_ABOUT_US_URL_ORIGINAL = "ABOUT_US_URL_ORIGINAL";
  public static final String UMENG_KEY_PLAY_IN_APP_ORIGINAL = "PLAY_IN_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_APP_LEWA = "WEIBO_SHARING_APP_LEWA";
  public static final String UMENG_KEY_WEIBO_SHARING_APP_ORIGINAL = "WEIBO_SHARING_APP_ORIGINAL";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES_LEWA = "WEIBO_SHARING_SERIES_LEWA";
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES_ORIGINAL = "WEIBO_SHARING_SERIES_ORIGINAL";
  /**
   * The tag keys carry the word HUOLIST in their string values, so a search by value must look for
   * that word rather than TAG.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_TAG_LEWA = "WEIBO_SHARING_HUOLIST_LEWA";
  public static final String UMENG_KEY_WEIBO_SHARING_TAG_ORIGINAL = "WEIBO_SHARING_HUOLIST_ORIGINAL";
  /**
   * Control the text of the wechat content.
   */
  public static final String UMENG_KEY_WX_CONTENT_TITLE = "WX_CONTENT_TITLE";

  /**
   * Determine whether adds shortcut verification at first start.
   */
  public static final boolean ADD_SHORTCUT_VERIFICATION_AT_FIRST_START = false;

  /**
   * Control whether the like button at tag activity shares to weibo.
   */
  public static final boolean TAG_ACTIVITY_LIKE_BUTTON_SHARING = false;
  /**
   * Control the vote button color.
   */
  public static final int TAG_ACTIVITY_VOTE_BUTTON_COLOR = 2;

  /**
   * Control whether open lewa event tracking.
   */
  public static final boolean LEWA_EVENT_TRACKING = true;

  /**
   * Control the follow button color.
   */
  public static final int SERIES_ACTIVITY_FOLLOW_BUTTON_COLOR = 2;

  /**
   * Control the play button color.
   */
  public static final int SERIES_ACTIVITY_PLAY_BUTTON_COLOR = 2;

  /**
   * Control the about us text.
   */
  public static final String SETTINGS_ABOUT_US_TEXT = "关于星河";
  /**
   * Control whether the settings activity shows apps.
   */
  public static final boolean SETTINGS_ACTIVITY_SHOW_APPS = false;

  /**
   * Control the about us URL.
   */
  public static final String UMENG_KEY_ABOUT_US_URL = "ABOUT_US_URL_ORIGINAL";
  /**
   * Control the install config for apps.
   */
  public static final String UMENG_KEY_APP_INSTALL_CONFIG = "APP_INSTALL_CONFIG";
  /**
   * Sets the list of required installed apps.
   */
  public static final String UMENG_KEY_INSTALLED_APPS_CHECKING_LIST = "INSTALLED_APPS_CHECKING_LIST";
  /**
   * Control whether plays in app.
   */
  public static final String UMENG_KEY_PLAY_IN_APP= "PLAY_IN_APP_ORIGINAL";
  /**
   * Control whether redirects search to other apps.
   */
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_URL = "SEARCH_REDIRECT_APP_URL";
  /**
   * Control whether redirects search to other apps.
   */
  public static final String UMENG_KEY_SEARCH_REDIRECT_APP_NAME = "SEARCH_REDIRECT_APP_NAME";
  /**
   * Control whether enables sharing in app detail activity.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_APP = "WEIBO_SHARING_APP_LEWA";
  /**
   * Control whether enables sharing in tag activity.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_TAG = "WEIBO_SHARING_HUOLIST_LEWA";
  /**
   * Control whether enables sharing in series activity.
   */
  public static final String UMENG_KEY_WEIBO_SHARING_SERIES = "WEIBO_SHARING_SERIES_LEWA";
}
