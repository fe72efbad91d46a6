package tv.renvalio.android.ocher.lewa;

/**
 * BuildConfig constants.
 */
public final class BuildConfig {
  /** Determine whether the application is running in debug mode. */
  public static final boolean DEBUG = false;
}
