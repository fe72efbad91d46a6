/*
 * Hosts the main screen as three swappable tabs (list, mine, search) inside one container view,
 * with at most one live IHomeActivityTab at a time. onCreate sets up online config, the
 * notification alarm and Sina SSO, forwards any seriesId extra to SeriesActivity, shows the list
 * tab and starts a service. Each showTab method checks currentTab, destroys the previous tab,
 * empties the container, then builds and creates the new one. onPause, onResume and onDestroy are
 * passed on to whichever tab is live.
 */
package tv.renvalio.android.ocher.lewa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.misc.ShortcutUtils;
import tv.renvalio.android.ocher.lewa.notification.NotificationUtils;
import tv.renvalio.android.ocher.lewa.view.HomeActivityListTab;
import tv.renvalio.android.ocher.lewa.view.HomeActivityMineTab;
import tv.renvalio.android.ocher.lewa.view.HomeActivitySearchTab;
import tv.renvalio.android.ocher.lewa.view.IHomeActivityTab;

public class HomeActivity extends BaseActivity {
  /**
   * Event tracking prefix.
   */
  private static final String GA_PREFIX = "home";

  /**
   * Invalid tab.
   */
  private static final int TAB_INVALID = -1;
  /**
   * Highlights list tab.
   */
  private static final int TAB_HOME = 0;
  /**
   * User profile tab.
   */
  private static final int TAB_MINE = 1;
  /**
   * Search tab.
   */
  private static final int TAB_SEARCH = 2;

  /**
   *  Current tab.
   */
  private int currentTab = TAB_INVALID;
  /**
   * Each tab fills this container, and it is emptied before a new tab is built so the old tab's
   * views don't remain.
   */
  private ViewGroup mainViewGroup;
  /**
   * The live tab, or null before the first showTab call and after clearOldObjects; onPause and
   * onResume check for null.
   */
  private IHomeActivityTab tab;

  /**
   * Logs every environment variable name, then in a second loop every value, under the tag
   * "Storage"; it returns nothing and changes no state.
   */
  public static void logEnvironmentVariables() {
    Map<String, String> map = System.getenv();
    Set<String> set = map.keySet();
    for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
      Log.i("Storage",iterator.next());
    }
    Collection<String> col=map.values();
    for (Iterator<String> iterator = col.iterator(); iterator.hasNext();) {
      Log.i("Storage", iterator.next());
    }
  }

  /**
   * Calls onDestroy on the current tab before dropping it, so each tab is torn down once before a
   * replacement is created or the activity ends.
   */
  private void clearOldObjects() {
    if (tab != null) {
      tab.onDestroy();
      tab = null;
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home);
    MobclickAgent.updateOnlineConfig(this);
    NotificationUtils.registerNotificationAlarm(getApplicationContext());

    // Looks up the social service by this class's name and sets the Sina single-sign-on handler on
    // its config.
    UMSocialService controller = UMServiceFactory.getUMSocialService(
        getClass().getName(), RequestType.SOCIAL);
    controller.getConfig().setSinaSsoHandler(new SinaSsoHandler());

    // The constant is false in Config, so this shortcut check is skipped in this build.
    if (Config.ADD_SHORTCUT_VERIFICATION_AT_FIRST_START) {
      if (!ShortcutUtils.hasRequiredShortcut(this)) {
        ShortcutUtils.addShortCut(this, HomeActivity.class.getName(), R.drawable.ic_launcher);
      }
    }

    // Goes into series activity if a series id was passed.
    if (getIntent().getStringExtra("seriesId") != null) {
      // Starting SeriesActivity does not end this method; the home tabs are still built below.
      String seriesId = getIntent().getStringExtra("seriesId");
      Intent intent = new Intent(this,  SeriesActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("seriesId", seriesId);
      startActivity(intent);
    }

    // Creates HomeActivityListTab.
    mainViewGroup = (ViewGroup) findViewById(R.id.Main);
    // currentTab starts as TAB_INVALID, so this first call always passes the guard in showTabList
    // and builds the list tab.
    showTabList();

    findViewById(R.id.TabList).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showTabList();
      }
    });

    findViewById(R.id.TabMy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showTabMine();
      }
    });

    findViewById(R.id.TabSearch).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showTabSearch();
      }
    });

    {
      // Starts a service by an action string, with an int extra "type" set to 1.
      Intent intent = new Intent("tv.renvalio.android.ocher.lewa.download.service");
      intent.putExtra("type", 1);
      startService(intent);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    clearOldObjects();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is handled here and ends with the dialog; every other key falls through to
    // super.onKeyDown, whose result is returned. The search key only switches tabs when search
    // isn't already shown.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH && currentTab != TAB_SEARCH) {
      showTabSearch();
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back asks for confirmation. Only the positive button finishes the activity; the negative
      // button's listener is empty, so that button just closes the dialog.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle("温馨提示").setMessage("确定退出星河吗？")
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
          });
      builder.create().show();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (tab != null) {
      tab.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (tab != null) {
      tab.onResume();
    }
  }

  /**
   * The guard makes a repeat tap on the active tab do nothing, so its state is kept instead of
   * rebuilt. The order matters: the old tab is destroyed, its views are removed, and only then is
   * the new tab built into the emptied container and its onCreate run.
   */
  public void showTabList() {
    if (currentTab != TAB_HOME) {
      currentTab = TAB_HOME;

      findViewById(R.id.TabBottomHome).setVisibility(View.VISIBLE);
      findViewById(R.id.TabBottomMy).setVisibility(View.INVISIBLE);
      findViewById(R.id.TabBottomSearch).setVisibility(View.INVISIBLE);

      clearOldObjects();
      mainViewGroup.removeAllViewsInLayout();
      tab = new HomeActivityListTab(this, mainViewGroup);
      tab.onCreate();
    }
  }

  public void showTabMine() {
    if (currentTab != TAB_MINE) {
      currentTab = TAB_MINE;

      findViewById(R.id.TabBottomHome).setVisibility(View.INVISIBLE);
      findViewById(R.id.TabBottomMy).setVisibility(View.VISIBLE);
      findViewById(R.id.TabBottomSearch).setVisibility(View.INVISIBLE);

      clearOldObjects();
      mainViewGroup.removeAllViewsInLayout();
      tab = new HomeActivityMineTab(this, mainViewGroup);
      tab.onCreate();
      // Only the mine and search switches record an event, with the "home" prefix; the list tab
      // records none.
      trackEvent(GA_PREFIX, "mine");
    }
  }

  public void showTabSearch() {
    if (currentTab != TAB_SEARCH) {
      currentTab = TAB_SEARCH;

      findViewById(R.id.TabBottomHome).setVisibility(View.INVISIBLE);
      findViewById(R.id.TabBottomMy).setVisibility(View.INVISIBLE);
      findViewById(R.id.TabBottomSearch).setVisibility(View.VISIBLE);

      clearOldObjects();
      mainViewGroup.removeAllViewsInLayout();
      tab = new HomeActivitySearchTab(this, mainViewGroup);
      tab.onCreate();
      // The search tab reports under the name "category".
      trackEvent(GA_PREFIX, "category");
    }
  }
}
