/*
 * Home-screen widget provider that shows the screen brightness as three dots and, on each tap,
 * moves the system brightness one step through three saved levels. Drawing reads the current
 * system brightness, the colors and background saved by ConfigHelper, and the levels saved by
 * BrightConfigure, which it keeps in static fields. A tap broadcasts ACTION_WIDGET_RECEIVER, which
 * picks the next level and hands it to BrightnessActivity; that activity broadcasts
 * ACTION_BRIGHTNESS_CHANGED once it has applied the level, which redraws every instance. The
 * static levels are shared by drawing and tapping, so a tap uses whatever the last draw loaded.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

public class BrightWidget extends AppWidgetProvider {
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.BRIGHTCLICK";
	public static String ACTION_BRIGHTNESS_CHANGED = "com.solvotec.cleanwidgets.BRIGHTNESSCHANGE";
	/**
	 * Levels of the widget drawn last; with several widgets placed they hold only that one's
	 * values, and they are 0 until a draw has run in this process.
	 */
	static int lowBright, medBright, highBright;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int count = appWidgetIds.length;
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];
			// A bare layout is pushed first, then replaced by the fully drawn one from
			// updateAppWidget.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.bright_toggle_layout);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		// Fallback used when the system has no brightness setting; the setting itself runs 0 to
		// 255.
		int curBrightnessValue = 100;
		try {
			curBrightnessValue = android.provider.Settings.System.getInt(
					context.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// One-time step per widget: after ConfigHelper.updatePrefs runs, NEEDS_UPDATE plus the
		// id is stored as true and the step is skipped from then on.
		if (!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false)) {
			ConfigHelper.updatePrefs(context, appWidgetId,
					ConfigHelper.WidgetType.BRIGHT);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
			prefsEditor.commit();
		}
		String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
		String color2Pref = ConfigHelper
				.loadColor2Pref(context, appWidgetId);
		lowBright = BrightConfigure.loadBrightLow(context, appWidgetId);
		medBright = BrightConfigure.loadBrightMed(context, appWidgetId);
		highBright = BrightConfigure.loadBrightHigh(context, appWidgetId);

		// Levels under 10 are raised to 10, 11 and 12, which keeps low below medium below high
		// even when all three are floored.
		if (lowBright < 10) {
			lowBright = 10;
		}
		if (medBright < 10) {
			medBright = 11;
		}
		if (highBright < 10) {
			highBright = 12;
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.bright_toggle_layout);

		// Every instance gets the same broadcast with request code 0, so a tap on any widget
		// triggers the same toggle and carries no widget id.
		Intent active = new Intent(ACTION_WIDGET_RECEIVER);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context,
				0, active, 0);
		remoteViews.setOnClickPendingIntent(R.id.brightToggleLayout,
				actionPendingIntent);

		try {
			// set icon color
			if (color2Pref.equals("White")) {
				remoteViews.setImageViewResource(R.id.brightToggleButton,
						R.drawable.brightness_white);
				remoteViews.setImageViewResource(R.id.brightDot2,
						R.drawable.brightness_dot_white);
				remoteViews.setImageViewResource(R.id.brightDot3,
						R.drawable.brightness_dot_white);
			} else {
				remoteViews.setImageViewResource(R.id.brightToggleButton,
						R.drawable.brightness_black);
				remoteViews.setImageViewResource(R.id.brightDot2,
						R.drawable.brightness_dot_black);
				remoteViews.setImageViewResource(R.id.brightDot3,
						R.drawable.brightness_dot_black);
			}

			// set dot color
			if (colorPref.equals("Green"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_green);
			else if (colorPref.equals("Sea Green"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_seagreen);
			else if (colorPref.equals("Blue"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_blue);
			else if (colorPref.equals("Purple"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_purple);
			else if (colorPref.equals("Pink"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_pink);
			else if (colorPref.equals("Red"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_red);
			else if (colorPref.equals("Yellow"))
				remoteViews.setImageViewResource(R.id.brightDot1,
						R.drawable.brightness_dot_yellow);

			// current setting
			if (curBrightnessValue > lowBright) {
				// Dot 2 takes the accent color when brightness is above the low level, dot 3 when
				// above medium. Example: levels 65 and 140 with brightness 100 color dots 1 and 2
				// and leave dot 3 in the icon color; an accent name outside the list leaves dots 2
				// and 3 in the icon color.
				if (colorPref.equals("Green"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_green);
				else if (colorPref.equals("Sea Green"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_seagreen);
				else if (colorPref.equals("Blue"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_blue);
				else if (colorPref.equals("Purple"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_purple);
				else if (colorPref.equals("Pink"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_pink);
				else if (colorPref.equals("Red"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_red);
				else if (colorPref.equals("Yellow"))
					remoteViews.setImageViewResource(R.id.brightDot2,
							R.drawable.brightness_dot_yellow);
			}
			if (curBrightnessValue > medBright) {
				if (colorPref.equals("Green"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_green);
				else if (colorPref.equals("Sea Green"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_seagreen);
				else if (colorPref.equals("Blue"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_blue);
				else if (colorPref.equals("Purple"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_purple);
				else if (colorPref.equals("Pink"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_pink);
				else if (colorPref.equals("Red"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_red);
				else if (colorPref.equals("Yellow"))
					remoteViews.setImageViewResource(R.id.brightDot3,
							R.drawable.brightness_dot_yellow);
			}

			// If anything above throws, this push is skipped, and the view built so far still gets
			// its background and is pushed below.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// set background color
		int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		TypedArray bgDrawables = context.getResources()
				.obtainTypedArray(R.array.array_widgetbg_drawables);
		// The saved background is a position in array_widgetbg_drawables, turned back into a
		// resource id, with 0 as the default when that entry has none.
		int bgId = bgDrawables.getResourceId(bgPref, 0);
		bgDrawables.recycle();
		remoteViews.setInt(R.id.brightToggleLayout, "setBackgroundResource",
				bgId);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts such as updates; the two custom
		// actions are handled after it.
		super.onReceive(context, intent);
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			switchToggle(context);
		}
		// update widget on brightness change
		if (intent.getAction().equals(ACTION_BRIGHTNESS_CHANGED)) {
			// Redraws every placed instance of this provider, so all of them show the newly
			// applied level.
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, BrightWidget.class); // get
																				// user
																				// widgets
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
		}
	}

	void switchToggle(Context context) {
		int curBrightnessValue = 100;
		try {
			// Automatic mode is turned off first so the level written next is the one the screen
			// uses.
			android.provider.Settings.System.putInt(
					context.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			curBrightnessValue = android.provider.Settings.System.getInt(
					context.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// The static levels are 0 when no update has run yet in this process: load them as an
		// update does, from the widgets placed.
		if (lowBright == 0) {
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, BrightWidget.class);
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
		}
		// The same floors as in updateAppWidget, for when no widget is placed.
		if (lowBright < 10) {
			lowBright = 10;
		}
		if (medBright < 10) {
			medBright = 11;
		}
		if (highBright < 10) {
			highBright = 12;
		}
		// 3 states
		if (curBrightnessValue <= lowBright) { // medium
			// The cycle runs low to medium to high to low, keyed on where the current value falls.
			// Example: levels 65, 140, 255 and brightness 100 choose 255; 255 chooses 65; 65
			// chooses 140.
			Bundle b = new Bundle();
			b.putInt("brightness", medBright);
			Intent i = new Intent(context, BrightnessActivity.class);
			i.putExtras(b);
			// NEW_TASK is needed because a receiver's context is not an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (curBrightnessValue <= medBright) {// high
			Bundle b = new Bundle();
			b.putInt("brightness", highBright);
			Intent i = new Intent(context, BrightnessActivity.class);
			i.putExtras(b);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else { // low
			Bundle b = new Bundle();
			b.putInt("brightness", lowBright);
			Intent i = new Intent(context, BrightnessActivity.class);
			i.putExtras(b);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
