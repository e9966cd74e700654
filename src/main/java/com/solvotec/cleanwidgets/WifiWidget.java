/*
 * Draws and drives the small one-tap WiFi toggle widget. onUpdate gives each widget a fresh layout
 * and then calls updateAppWidget. updateAppWidget picks the toggle icon from the static wifiState
 * and the per-widget color prefs loaded through ConfigHelper, wires the tap to a broadcast of
 * ACTION_WIDGET_RECEIVER and sets the chosen background. onReceive turns that broadcast into
 * switchToggle, which asks WifiManager to flip the radio. When a WIFI_STATE_CHANGED_ACTION
 * broadcast arrives, onReceive stores the reported state and redraws every instance of this
 * provider.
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
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WifiWidget extends AppWidgetProvider {

	/**
	 * onReceive matches this with equals, and it differs from
	 * WifiWidgetLarge.ACTION_WIDGET_RECEIVER, so each provider reacts only to taps on its own
	 * widgets.
	 */
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.WIFICLICK";
	/**
	 * Shared by all instances of this provider and reset when the process restarts.
	 */
	public static int wifiState = WifiManager.WIFI_STATE_DISABLED;

	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Create the widget's views
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.wifi_toggle_layout);

			// Now let's update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

			// The bare layout pushed just before is replaced by the full one built here.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {

		// Get wifi state if available
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// This can only raise the state to ENABLED; with the radio off, the last stored value
		// stays, and onReceive sets that value from the broadcast extra.
		if (wifiMan.isWifiEnabled()) {
			wifiState = WifiManager.WIFI_STATE_ENABLED;
		}

		// Create the widget's views
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.wifi_toggle_layout);

		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		// Request code 0 and flags 0 give every instance the same PendingIntent, so any tap sends
		// one identical broadcast and switchToggle acts on the radio rather than on a particular
		// widget.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		views.setOnClickPendingIntent(R.id.wifiToggleLayout, pendingIntent);

		// get pref, check if needs update (for backwards compatibility
		// issues)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag key is the NEEDS_UPDATE prefix with the id appended, so id 12 yields
		// NEEDS_UPDATE + "12". Once the flag is true, ConfigHelper.updatePrefs is not run again
		// for that widget.
		Boolean needsUpdate = prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false);
		if (!needsUpdate) {
			ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.WIFI);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
			prefsEdit.commit();
		}

		// Set proper color when updating display
		String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
		String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
		// If a loaded pref is null, equals throws and only the icon update is skipped; the
		// background below is still applied and pushed.
		try {
			// ENABLED uses the on-color icon and DISABLED the off-color icon. Any other value,
			// such as ENABLING, DISABLING or UNKNOWN, shows an hourglass in the off-color scheme.
			// An on-color label outside the seven listed leaves the layout's icon.
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				if (colorPref.equals("Green")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_green);
				} else if (colorPref.equals("Sea Green")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_seagreen);
				} else if (colorPref.equals("Blue")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_blue);
				} else if (colorPref.equals("Purple")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_purple);
				} else if (colorPref.equals("Pink")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_pink);
				} else if (colorPref.equals("Red")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_red);
				} else if (colorPref.equals("Yellow")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_yellow);
				}
			} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				if (color2Pref.equals("White")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_white);
				} else {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.wifi_black);
				}
			} else {
				// Waiting to turn off/on, show as such.
				if (color2Pref.equals("White")) {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.hourglass);
				} else {
					views.setImageViewResource(R.id.wifiToggleButton, R.drawable.hourglass_black);
				}
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception e) {
			// catch for no wifi state available
			Toast.makeText(context,
					"Your device doesn't appear to support WiFi, sorry!",
					Toast.LENGTH_SHORT).show();
		}

		int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		// The pref is an index into array_widgetbg_drawables, and getResourceId returns 0 when
		// that index has no resource. The array is recycled as soon as the id is read.
		TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		int bgId = bgDrawables.getResourceId(bgPref, 0);
		bgDrawables.recycle();
		views.setInt(R.id.wifiToggleLayout, "setBackgroundResource", bgId);

		// This second push carries the background; the same RemoteViews still holds the icon set
		// above.
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			switchToggle(context);
		}
		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Falls back to DISABLED when the broadcast has no state extra.
			wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, WifiWidget.class);
			// Redraws all placed instances of this provider, not just one.
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
		}
	}

	void switchToggle(Context context) {

		// Get wifi state if available
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		try {

			// The branch follows the live radio, not wifiState; the icon changes only once a
			// state-change broadcast is received.
			if (wifiMan.isWifiEnabled()) {
				if (!wifiMan.setWifiEnabled(false)) {
					Toast.makeText(context, "Failed to disable WiFi", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!wifiMan.setWifiEnabled(true)) {
					Toast.makeText(context, "Failed to enable WiFi", Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			// catch for no wifi available
			Toast.makeText(context,
					"Your device doesn't appear to support WiFi, sorry!",
					Toast.LENGTH_SHORT).show();
		}

	}
}
