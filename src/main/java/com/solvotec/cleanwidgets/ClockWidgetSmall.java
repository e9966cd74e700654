package com.solvotec.cleanwidgets;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget provider for the small clock. Digits are drawn as images, and the display is refreshed by
 * the CLOCK_WIDGET_UPDATE alarm broadcast.
 */
public class ClockWidgetSmall extends AppWidgetProvider {

  /**
   * The clock tick action.
   */
  public static String CLOCK_WIDGET_UPDATE = "com.solvotec.cleanwidgets.CLEANCLOCKS_UPDATE";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Perform this loop procedure for each App Widget that belongs to this provider
    final int count = appWidgetIds.length;

    for (int i = 0; i < count; i++) {
      int appWidgetId = appWidgetIds[i];

      // A bare layout is pushed first; updateAppWidget then builds and pushes the full view for
      // the same id.
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clocklayoutsm);
      appWidgetManager.updateAppWidget(appWidgetId, views);
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }


  /**
   * Rebuilds the whole view from the current time and this widget's stored prefs, then replaces
   * the widget's views.
   */
  public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
      int appWidgetId) {

    Boolean militaryTime = ClockConfigureSmall.loadTimeFormatPref(context, appWidgetId);
    Boolean showDate = ClockConfigureSmall.loadDatePref(context, appWidgetId);

    Time now = new Time();
    now.setToNow();

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clocklayoutsm);

    String launchPackageName = ClockConfigureSmall.loadAppPref(context, appWidgetId);
    // "none" means no app was chosen, so the widget gets no click action.
    if (!launchPackageName.equals("none")) {
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(launchPackageName);
      // null once the chosen app is uninstalled: the widget then gets no click action either.
      if (launchIntent != null) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
        views.setOnClickPendingIntent(R.id.clock_layout_small, pendingIntent);
      }
    }

    // check if we need to update this widget's prefs after an app update
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A false or absent flag means the old settings have not been migrated for this id.
    // updatePrefs overwrites the current keys, so this flag is what stops it running again and
    // resetting later changes.
    if (!preferences.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false)) {
      ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.CLOCK_S);
      // mark the prefs as updated to avoid repeated updatePrefs calls
      SharedPreferences.Editor prefsEdit = preferences.edit();
      prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
      prefsEdit.commit();
    }

    // BACKGROUND PREFS

    // Load selected background
    int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);

    // Background image access
    TypedArray bgdrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);

    // Set background!
    int bgId = bgdrawables.getResourceId(bgPref, 0);
    bgdrawables.recycle();
    // bgPref is an index that ConfigHelper.updatePrefs takes from array_widgetbgs. That array and
    // array_widgetbg_drawables must list the backgrounds in the same order.
    views.setInt(R.id.clock_layout_small, "setBackgroundResource", bgId);
    // End background configure

    // Clock text
    // Date prefs to shortened full text
    if (showDate) {
      views.setViewVisibility(R.id.clock_date_small, View.VISIBLE);
      String dateStr = "";
      switch (now.weekDay) {
        case 0:
          dateStr += "Sun, ";
          break;
        case 1:
          dateStr += "Mon, ";
          break;
        case 2:
          dateStr += "Tue, ";
          break;
        case 3:
          dateStr += "Wed, ";
          break;
        case 4:
          dateStr += "Thu, ";
          break;
        case 5:
          dateStr += "Fri, ";
          break;
        case 6:
          dateStr += "Sat, ";
          break;
      }
      switch (now.month) {
        case 0:
          dateStr += "January ";
          break;
        case 1:
          dateStr += "February ";
          break;
        case 2:
          dateStr += "March ";
          break;
        case 3:
          dateStr += "April ";
          break;
        case 4:
          dateStr += "May ";
          break;
        case 5:
          dateStr += "June ";
          break;
        case 6:
          dateStr += "July ";
          break;
        case 7:
          dateStr += "August ";
          break;
        case 8:
          dateStr += "September ";
          break;
        case 9:
          dateStr += "October ";
          break;
        case 10:
          dateStr += "November ";
          break;
        case 11:
          dateStr += "December ";
          break;
      }
      dateStr += now.monthDay;
      views.setTextViewText(R.id.clock_date_small, dateStr);
    } else {
      views.setViewVisibility(R.id.clock_date_small, View.GONE);
    }

    String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
    String color = "";
    // Any value other than "White" selects the black date text, colons and digit images.
    if (color2Pref.equals("White")) {
      views.setTextColor(R.id.clock_date_small, context.getResources().getColor(R.color.white));
      views.setImageViewResource(R.id.colons, R.drawable.clock_colons);
    } else {
      views.setTextColor(R.id.clock_date_small, context.getResources().getColor(R.color.black));
      views.setImageViewResource(R.id.colons, R.drawable.clock_colons_black);
      color = "_black";
    }

    // get hour and picture resources
    int currHr = now.hour;

    // Noon counts as PM because currHr is still 12 here. The conversion below turns 13 into 1 and
    // 0 into 12.
    if (!militaryTime) {
      views.setViewVisibility(R.id.clock_ampm_sm, View.VISIBLE);
      if (currHr >= 12) {
        if (color2Pref.equals("White")) {
          views.setImageViewResource(R.id.clock_ampm_sm, R.drawable.clock_pms);
        } else {
          views.setImageViewResource(R.id.clock_ampm_sm, R.drawable.clock_pms_black);
        }
      } else {
        if (color2Pref.equals("White")) {
          views.setImageViewResource(R.id.clock_ampm_sm, R.drawable.clock_ams);
        } else {
          views.setImageViewResource(R.id.clock_ampm_sm, R.drawable.clock_ams_black);
        }
      }

      // convert from 24hr to 12
      if (currHr > 12) {
        currHr -= 12;
      }
      if (currHr == 0) {
        currHr = 12;
      }
    } else {
      views.setViewVisibility(R.id.clock_ampm_sm, View.GONE);
    }

    // create hour pictures
    int hrDgt1 = (int) Math.floor(currHr / 10);
    int hrDgt2 = currHr % 10;

    // Drawable names are "num_<digit>s", plus "_black" for the black colour. getIdentifier returns
    // 0 if no such drawable exists.
    String hr1 = "num_" + hrDgt1 + "s" + color;
    String hr2 = "num_" + hrDgt2 + "s" + color;

    int hr1id = context.getResources().getIdentifier(hr1, "drawable", "com.solvotec.cleanwidgets");
    int hr2id = context.getResources().getIdentifier(hr2, "drawable", "com.solvotec.cleanwidgets");

    // remove leading zero
    if (!militaryTime && hrDgt1 == 0) {
      views.setImageViewResource(R.id.clock_hrs_1s, R.drawable.empty);
    } else {
      views.setImageViewResource(R.id.clock_hrs_1s, hr1id);
    }
    views.setImageViewResource(R.id.clock_hrs_2s, hr2id);

    // get minute and picture resources
    int currMn = now.minute;

    // create minute pictures
    int mnDgt1 = (int) Math.floor(currMn / 10);
    int mnDgt2 = currMn % 10;

    String mn1 = "num_" + mnDgt1 + "s" + color;
    String mn2 = "num_" + mnDgt2 + "s" + color;

    int mn1id = context.getResources().getIdentifier(mn1, "drawable", "com.solvotec.cleanwidgets");
    int mn2id = context.getResources().getIdentifier(mn2, "drawable", "com.solvotec.cleanwidgets");

    views.setImageViewResource(R.id.clock_mns_1s, mn1id);
    views.setImageViewResource(R.id.clock_mns_2s, mn2id);
    // all images created

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }


  /**
   * Creates the pending intent that broadcasts the clock tick. Every alarm is set with it and
   * onDisabled cancels it, so the cancel matches. On API 19+ each tick is a one-shot alarm.
   */
  private PendingIntent createClockTickIntent(Context context) {
    Intent intent = new Intent(CLOCK_WIDGET_UPDATE);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
        Build.VERSION.SDK_INT < 19 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_ONE_SHOT);
    return pendingIntent;
  }

  /**
   * Called when the first widget is created in the launcher. Enables an AlarmManager that'll
   * broadcast CLOCK_WIDGET_UPDATE every minute, on the minute when the minute changes
   */
  @Override
  @SuppressLint("NewApi")
  public void onEnabled(Context context) {
    super.onEnabled(context);

    Time now = new Time();
    now.setToNow();

    // For example, at 45 seconds past the minute this gives 15 seconds, or 15000 ms after the
    // multiply.
    int secsTilStart = 60 - now.second; //Gives us seconds to time of next minute
    secsTilStart *= 1000;

    // Getting a reference to the System Service ALARM_SERVICE.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT < 19) {
      // INTERVAL_FIFTEEN_MINUTES/15 is 60000 ms. The start time uses the wall clock, which matches
      // the RTC alarm type.
      alarmManager.setRepeating(AlarmManager.RTC, now.toMillis(true) + secsTilStart, AlarmManager.INTERVAL_FIFTEEN_MINUTES/15, createClockTickIntent(context));
    } else { // use the exact method on API 19+
      // setExact does not repeat, so each tick in onReceive schedules the next one with the same
      // PendingIntent. Fire at the start of the next minute.
      alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + secsTilStart, createClockTickIntent(context));
    }
  }

  /**
   * Called when the last existing clock widget was removed from the launcher. Switch off the alarm
   */
  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);

    // Getting the alarm
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Canceling the pendingIntent
    alarmManager.cancel(createClockTickIntent(context));
  }

  @Override
  @SuppressLint("NewApi")
  public void onReceive(Context context, Intent intent) {
    // The superclass still dispatches the standard widget broadcasts to onUpdate, onEnabled and
    // onDisabled.
    super.onReceive(context, intent);

    if (CLOCK_WIDGET_UPDATE.equals(intent.getAction())) {
      // The next tick is scheduled before the redraw, so the chain of one-shot alarms continues on
      // every tick.
      if (Build.VERSION.SDK_INT >= 19) { // exact alarms are one-shot, so schedule the next tick
        Time now = new Time();
        now.setToNow();

        int secsTilStart = 60 - now.second; //Gives us seconds to time of next minute
        secsTilStart *= 1000;
        if (secsTilStart == 0) {
          secsTilStart = 60000;
        }

        // Getting a reference to the System Service ALARM_SERVICE.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Fire at the start of the next minute
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + secsTilStart, createClockTickIntent(context));
      }

      // Get all ids
      ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);

      for (int appWidgetId : ids) {
        updateAppWidget(context, appWidgetManager, appWidgetId);
      }
    }
  }

}
