/*
 * Static helpers shared by the app's screens: turning link strings into intents and opening them,
 * offering an online-configured install dialog when a link cannot be resolved, reading Umeng
 * online config params through MobclickAgent, keeping a per-series count of viewed videos, laying
 * out tag buttons and initialising app-wide managers. openUrl builds on getIntentFromUrl and, when
 * that returns null, on getAppInstallConfig. getSeriesViewedNumber and setSeriesViewedVideoNumber
 * share a static map that is loaded once from DataMgr and written back whole on each update.
 */
package tv.renvalio.android.ocher.lewa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.misc.ApplicationUtils;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

public final class OcherUtils {
	
	/**
	 * Reads a comma-separated list of package or action names from the online config and reports
	 * each installed one as name_versionName; e.g. "com.a,com.b" with only com.a at version 1.2
	 * installed gives ["com.a_1.2"].
	 */
	public static List<String> checkInstalledAppsByUmengConfiguration(Context ctx) {
		final String items = MobclickAgent.getConfigParams(ctx,
				Config.UMENG_KEY_INSTALLED_APPS_CHECKING_LIST);
		
		final String[] itemsArray = items.split(",");
		List<String> result = new ArrayList<String>();
		for (String item : itemsArray) {
			if (ApplicationUtils.isIntentAvailable(ctx, item) || ApplicationUtils.isPackageAvailable(ctx, item)) {
				PackageInfo info = null;
				try {
					info = ctx.getPackageManager().getPackageInfo(item, PackageManager.GET_UNINSTALLED_PACKAGES);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// An entry whose package info cannot be found is left out instead of failing the
				// whole check.
				if (info != null) {
					final String appInfo = new StringBuilder(item)
							.append("_").append(info.versionName).toString();

					result.add(appInfo);
				}
			}
		}
		return result;
	}

	/**
	 * Parses the online config value as a JSON array of install entries; any parse or mapping
	 * failure yields null, which openUrl treats as no entries.
	 */
	public static AppInstallConfigItem[] getAppInstallConfig(final Context ctx) {
		final String config = MobclickAgent.getConfigParams(
				ctx.getApplicationContext(), Config.UMENG_KEY_APP_INSTALL_CONFIG);

		AppInstallConfigItem[] result = null;
		try {
			result = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
					config, AppInstallConfigItem[].class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for schemes other than http, https and intent, and for intent links that match
	 * none of the three cases below.
	 */
	public static Intent getIntentFromUrl(Context context, String url) {
		// Map intents aimed at the base package onto this variant's package
		if (url.startsWith("intent://tv.renvalio.android.ocher.")
				&& !url.startsWith("intent://tv.renvalio.android.ocher.lewa.")) {
			url = url.replace("intent://tv.renvalio.android.ocher.", "intent://tv.renvalio.android.ocher.lewa.");
		}

		Intent intent = null;

		if (url.startsWith("http://") || url.startsWith("https://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.startsWith("intent://")) {
			int index = url.indexOf('/', 9);
			if (index == -1) {
				index = url.length();
			}
			final String className = url.substring(9, index);
			final Map<String, List<String>> queryParams = NetworkUtils
					.getQueryParams(url);

			if (className.startsWith(context.getPackageName())) { // To another
																	// activity
				Class<?> clazz;
				try {
					clazz = Class.forName(className);
					// Only classes extending BaseActivity get an explicit intent; any other class
					// leaves intent null.
					if (BaseActivity.class.isAssignableFrom(clazz)) {
						intent = new Intent(context, clazz);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				if (intent != null) {
					Iterator<Map.Entry<String, List<String>>> it = queryParams
							.entrySet().iterator();

					while (it.hasNext()) {
						Map.Entry<String, List<String>> pairs = it.next();
						// Query parameters given more than once are dropped; each single value
						// becomes a string extra.
						if (pairs.getValue().size() == 1) {
							intent.putExtra(pairs.getKey(), pairs.getValue()
									.get(0));
						}
					}
				}
			} else { // Not like Activity
				if (ApplicationUtils.isIntentAvailable(context, className)) { // Intent Filter
					intent = new Intent(className);

					Iterator<Map.Entry<String, List<String>>> it = queryParams
							.entrySet().iterator();

					while (it.hasNext()) {
						Map.Entry<String, List<String>> pairs = it.next();
						if (pairs.getValue().size() == 1) {
							intent.putExtra(pairs.getKey(), pairs.getValue()
									.get(0));
						}
					}
				} else { // Jump to other app
					// The target is treated as a package: a VIEW intent restricted to it, with
					// data from the first "uri" parameter if present.
					if (ApplicationUtils.isPackageAvailable(context, className)) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setPackage(className);
						List<String> uris = queryParams.get("uri");
						if (uris != null && uris.size() > 0) {
							final String uri = queryParams.get("uri").get(0);
							intent.setData(Uri.parse(uri));
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
			}
		}
		return intent;
	}

	/**
	 * Lazily loaded cache of series id to episode number, shared by the getter and setter below.
	 */
	private static HashMap<String, Integer> viewedVideoNumbers = null;

	public static int getSeriesViewedNumber(String seriesId) {
		if (viewedVideoNumbers == null) {
			Setting setting = DataMgr.getInstance().getSetting(
					"Series.Viewed.Video.Number");
			if (setting == null) {
				viewedVideoNumbers = new HashMap<String, Integer>();
			} else {
				viewedVideoNumbers = (HashMap<String, Integer>) setting
						.getMapValue();
			}
		}
		final Integer epNum = viewedVideoNumbers.get(seriesId);
		if (epNum == null) {
			return 0;
		} else {
			return epNum;
		}
	}

	/**
	 * Below 3000 the exact number is shown; from 3000 up it is whole thousands rounded down, e.g.
	 * 3999 gives "3 k" and 12345 gives "12 k".
	 */
	public static String humanReadableNumber(int n) {
		if (n < 3000) {
			return String.valueOf(n);
		} else {
			return String.valueOf(n / 1000) + " k";
		}
	}
	
	public static void initManagers(Context ctx) {
		NetworkMgr.init(ctx.getApplicationContext());
		DataMgr.init(ctx.getApplicationContext());
		AccountManager.init();
		// The image loader is configured once; later calls keep its existing configuration.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
		}
	}

	@SuppressLint("InlinedApi")
	public static void openUrl(final Activity activity, String url) {
		// The rewritten url is also what the install-config prefixes are matched against below.
		if (url.startsWith("intent://tv.renvalio.android.ocher.")
				&& !url.startsWith("intent://tv.renvalio.android.ocher.lewa.")) {
			url = url.replace("intent://tv.renvalio.android.ocher.", "intent://tv.renvalio.android.ocher.lewa.");
		}
		final Intent intent = OcherUtils.getIntentFromUrl(
				activity.getApplicationContext(), url);
		if (intent != null) {
			activity.startActivity(intent);
		} else {
			final AppInstallConfigItem[] configItems = OcherUtils
					.getAppInstallConfig(activity);
			if (configItems == null) {
				return;
			}

			// The first entry whose urlPrefix matches gets a dialog, and the break keeps it to one
			// dialog; with no match nothing happens.
			for (final AppInstallConfigItem configItem : configItems) {
				if (url.startsWith(configItem.getUrlPrefix())) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							new ContextThemeWrapper(activity,
									android.R.style.Theme_DeviceDefault_Dialog));

					alert.setTitle(configItem.getName());
					alert.setMessage(configItem.getMessage());

					alert.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming opens the entry's install link with a VIEW
									// intent.
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(configItem
															.getInstallUrl()));
									activity.startActivity(intent);

								}
							});

					alert.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});

					alert.show();
					break;
				}
			}
		}
	}

	public static void renderTagList(LayoutInflater inflater,
			ViewGroup viewGroup, List<String> dataList, int maxRow,
			View.OnClickListener listener) {
		// Each inflated line holds up to four tag buttons
		for (int i = 0; i < dataList.size() && i < maxRow * 4; i = i + 4) {
			View tagsLine = inflater.inflate(R.layout.tag_buttons_line, null);
			
			// The line is added before its buttons are filled; unused buttons are made INVISIBLE
			// rather than removed, so they keep their space in the line.
			viewGroup.addView(tagsLine);
			Button btn1 = (Button) tagsLine.findViewById(R.id.Button1);
			btn1.setText(dataList.get(i));
			btn1.setOnClickListener(listener);
			
			if(i + 1 < dataList.size()) {
				Button btn2 = (Button) tagsLine.findViewById(R.id.Button2);
				btn2.setText(dataList.get(i + 1));
				btn2.setOnClickListener(listener);				
			} else {
				tagsLine.findViewById(R.id.Button2).setVisibility(View.INVISIBLE);
			}
			
			if(i + 2 < dataList.size()) {
				Button btn3 = (Button) tagsLine.findViewById(R.id.Button3);
				btn3.setText(dataList.get(i + 2));
				btn3.setOnClickListener(listener);				
			} else {
				tagsLine.findViewById(R.id.Button3).setVisibility(View.INVISIBLE);
			}
			
			if(i + 3 < dataList.size()) {
				Button btn4 = (Button) tagsLine.findViewById(R.id.Button4);
				btn4.setText(dataList.get(i + 3));
				btn4.setOnClickListener(listener);
			} else {
				tagsLine.findViewById(R.id.Button4).setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void setSeriesViewedVideoNumber(String seriesId, int epNum) {
		// loads the stored numbers first, so that the others are kept
		getSeriesViewedNumber(seriesId);

		// The whole map, not just this series, is stored back under the same setting key.
		viewedVideoNumbers.put(seriesId, epNum);
		DataMgr.getInstance().updateSetting(
				new Setting("Series.Viewed.Video.Number",
						viewedVideoNumbers));
	}
}
