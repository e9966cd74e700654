/*
 * Draws and drives the large WiFi widget, which has a toggle icon and a text button that shows the
 * connected network name and opens the system WiFi settings. updateAppWidget reads the supplicant
 * state and SSID from WifiManager and combines them with the private static wifiState and the
 * per-widget ConfigHelper prefs before pushing the views. Every broadcast received ends by
 * redrawing all instances of this provider. A tap broadcast first runs switchToggle, which sets a
 * transitional state at once, and a WIFI_STATE_CHANGED_ACTION broadcast stores the reported state.
 * WifiConfigureLarge calls updateAppWidget directly after configuration.
 */
package com.solvotec.cleanwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WifiWidgetLarge extends AppWidgetProvider {

	/**
	 * This differs from WifiWidget.ACTION_WIDGET_RECEIVER only by its final letter, and onReceive
	 * matches it with equals.
	 */
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.WIFICLICKL";
	/**
	 * Kept separate from WifiWidget.wifiState.
	 */
	private static int wifiState = WifiManager.WIFI_STATE_DISABLED;
	/**
	 * Overwritten from the current connection info on each updateAppWidget call and only read
	 * within that same call.
	 */
	private static SupplicantState supState;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Create the widget's views
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.wifi_toggle_layout_large);

			// Now let's update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {

		// Get wifi state if available
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// This only ever sets ENABLED. A disabled radio keeps the last stored value, which
		// switchToggle or a state broadcast sets.
		if (wifiMan.isWifiEnabled()) {
			wifiState = WifiManager.WIFI_STATE_ENABLED;
		}
		WifiInfo wifiInfo;
		wifiInfo = wifiMan.getConnectionInfo();

		// Create the widget's views
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.wifi_toggle_layout_large);

		supState = wifiInfo.getSupplicantState();

		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// One is a broadcast and one is an activity PendingIntent with different intents, so
		// sharing request code 0 does not merge them.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, 0);
		views.setOnClickPendingIntent(R.id.wifiToggleBtnL, pendingIntent);
		// The text button serves both as the status line and as the shortcut to the system WiFi
		// settings screen.
		views.setOnClickPendingIntent(R.id.wifiShortcutBtnL, pendingIntent2);

		// get pref, check if needs update (for backwards compatibility
		// issues)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean needsUpdate = prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false);
		if (!needsUpdate) {
			ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.WIFI_L);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
			prefsEdit.commit();
		}

		// Set proper color when updating display
		String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
		String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);

		try {

			// Four states are drawn. WIFI_STATE_UNKNOWN matches none of them, so the icon and text
			// keep the layout's defaults and only the background below changes.
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

				// Set values
				if (colorPref.equals("Green")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_green);
				} else if (colorPref.equals("Sea Green")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_seagreen);
				} else if (colorPref.equals("Blue")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_blue);
				} else if (colorPref.equals("Purple")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_purple);
				} else if (colorPref.equals("Pink")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_pink);
				} else if (colorPref.equals("Red")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_red);
				} else if (colorPref.equals("Yellow")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_yellow);
				}

				// Text color
				if (color2Pref.equals("White")) {
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.white));
				} else {
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.black));
				}

				// Get shortcut info
				if (supState == SupplicantState.ASSOCIATING
						|| supState == SupplicantState.ASSOCIATED) {
					views.setTextViewText(R.id.wifiShortcutBtnL,
							context.getString(R.string.wifi_connecting));
				} else if (supState == SupplicantState.COMPLETED) {
					String tmpWifiName = wifiInfo.getSSID();

					// quote remover
					if (tmpWifiName.startsWith("\"") && tmpWifiName.endsWith("\"")) {
						tmpWifiName = tmpWifiName.substring(1, tmpWifiName.length() - 1);
					}

					views.setTextViewText(R.id.wifiShortcutBtnL, tmpWifiName);
				} else {
					views.setTextViewText(R.id.wifiShortcutBtnL,
							context.getString(R.string.wifi_none));
				}

			} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				if (color2Pref.equals("White")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_white);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.white));
				} else {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.wifi_black);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.black));
				}

				views.setTextViewText(R.id.wifiShortcutBtnL, context.getString(R.string.wifi_off));
			} else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
				// Waiting to turn off, show as such
				if (color2Pref.equals("White")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.hourglass);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.white));
				} else {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.hourglass_black);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.black));
				}

				views.setTextViewText(R.id.wifiShortcutBtnL,
						context.getString(R.string.wifi_wait_off));
			} else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
				// Waiting to turn on, show as such
				if (color2Pref.equals("White")) {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.hourglass);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.white));
				} else {
					views.setImageViewResource(R.id.wifiToggleBtnL, R.drawable.hourglass_black);
					views.setTextColor(R.id.wifiShortcutBtnL, context.getResources().getColor(
							R.color.black));
				}

				views.setTextViewText(R.id.wifiShortcutBtnL,
						context.getString(R.string.wifi_wait_on));
			}
			// If a loaded pref is null, equals throws, the toast is shown and this push is
			// skipped; the background below is still applied.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception e) {
			// catch for no wifi state available
			Toast.makeText(context, "Your device doesn't appear to support WiFi, sorry!",
					Toast.LENGTH_SHORT).show();
		}

		int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		TypedArray bgDrawables = context.getResources().obtainTypedArray(
				R.array.array_widgetbg_drawables);
		// The background pref is an index into array_widgetbg_drawables, and getResourceId returns
		// 0 for an index with no resource. The array is recycled right after the id is read.
		int bgId = bgDrawables.getResourceId(bgPref, 0);
		bgDrawables.recycle();
		views.setInt(R.id.wifiToggleLayoutLarge, "setBackgroundResource", bgId);

		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Unlike WifiWidget, the redraw below runs after every action: after a tap, after a state
		// change and after any other broadcast this provider receives.
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			switchToggle(context);
		} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_DISABLED);
		}

		AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, WifiWidgetLarge.class);
		// Redraws all placed instances of this provider.
		onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
	}

	void switchToggle(Context context) {

		// Get wifi state if available
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan.isWifiEnabled()) {
			// The state is set before the request so the redraw at the end of onReceive shows the
			// hourglass straight away. The next state broadcast then replaces it.
			wifiState = WifiManager.WIFI_STATE_DISABLING;
			if (!wifiMan.setWifiEnabled(false)) {
				Toast.makeText(context, "Failed to disable WiFi", Toast.LENGTH_SHORT).show();
			}
		} else {
			wifiState = WifiManager.WIFI_STATE_ENABLING;
			if (!wifiMan.setWifiEnabled(true)) {
				// No WIFI_STATE_CHANGED follows a refusal, so the off state is shown again here.
				wifiState = WifiManager.WIFI_STATE_DISABLED;
				Toast.makeText(context, "Failed to enable WiFi", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
