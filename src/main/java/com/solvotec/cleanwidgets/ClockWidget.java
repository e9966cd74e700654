/*
 * Draws a digital clock app widget on the home screen or lock screen, building each frame as
 * RemoteViews from per-widget preferences and from digit images picked by digit, colour and host.
 * onUpdate and onReceive both end in the static updateAppWidget, which reads the current
 * wall-clock time, picks the layout for the host category, then sets the background, text colours,
 * date, AM/PM marker, next-alarm text and four digit images before pushing the views. Ticks come
 * from AlarmManager: onEnabled schedules the first one at the next whole minute. Below API 19 that
 * is a repeating alarm; from API 19 it is a one-shot exact alarm that onReceive re-arms on every
 * tick. onDisabled cancels it with the same PendingIntent built by createClockTickIntent.
 */
package com.solvotec.cleanwidgets;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

public class ClockWidget extends AppWidgetProvider {

    /**
     * Action of the tick broadcast; onReceive matches on it both to re-arm the next alarm and to
     * redraw every instance.
     */
    public static String CLOCK_WIDGET_UPDATE = "com.solvotec.cleanwidgets.CLEANCLOCK_UPDATE";
    
    /**
     * Treated by onReceive as a redraw trigger only, without re-arming, so the next-alarm line
     * follows changes to the system alarm.
     */
    public static String ALARM_BROADCAST = "android.intent.action.ALARM_CHANGED";
    
    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id first gets a bare layout for its host, then updateAppWidget builds and pushes
        // the complete views, which replace it.
        final int N = appWidgetIds.length;
        RemoteViews myViews = null;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            if(Build.VERSION.SDK_INT < 17) {
                myViews = new RemoteViews(context.getPackageName(),R.layout.clocklayout);
            } else {
                // From API 17 the host category comes from the widget options; any host other than
                // the home screen gets the lock-screen layout.
                if(appWidgetManager.getAppWidgetOptions(appWidgetId).get(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY).equals(AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)) {
                    myViews = new RemoteViews(context.getPackageName(),R.layout.clocklayout);
                } else {
                    myViews = new RemoteViews(context.getPackageName(),R.layout.clockkeyguardlayout);
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, myViews);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
    
    
    @SuppressLint("NewApi")
	public static void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {
        // The time-format flag being true means 24-hour display; false switches on the 12-hour
        // conversion and AM/PM image further down.
        Boolean myMiliTime = ClockConfigure.loadTimeFormatPref(context, appWidgetId);
        Boolean myDatePref = ClockConfigure.loadDatePref(context,appWidgetId);
        Boolean myAlarmPref  = ClockConfigure.loadAlarmPref(context,appWidgetId);
        
    	Time now = new Time();
        now.setToNow();
        RemoteViews views;
        
    	boolean keyguard = false;
    	// Below API 17 keyguard stays false, so the home-screen layout and images are always used
    	// there.
    	if(android.os.Build.VERSION.SDK_INT >= 17) {
	    	Bundle ops = appWidgetManager.getAppWidgetOptions(appWidgetId);
			keyguard = !ops.get(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY).equals(AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
    	}
        if(keyguard) {
        	views = new RemoteViews(context.getPackageName(), R.layout.clockkeyguardlayout);
        } else {
        	views = new RemoteViews(context.getPackageName(), R.layout.clocklayout);
        }
 
        String launchPackageName = ClockConfigure.loadAppPref(context,appWidgetId);
        // The value "none" means no app was chosen, and the clock gets no tap action.
        if(!launchPackageName.equals("none")) {
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(launchPackageName);
			// null once the chosen app is uninstalled: the clock then gets no tap action either.
			if (launchIntent != null) {
				PendingIntent pendingIntent = PendingIntent.getActivity(context,0,
						launchIntent, 0);
				views.setOnClickPendingIntent(R.id.clock_layout,pendingIntent);
			}
        }
  
        // Migrate this widget's preferences once
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag key is NEEDS_UPDATE followed by the widget id and defaults to false, so
        // updatePrefs runs once per widget; setting it true afterwards marks that id as migrated.
        if(!myPrefs.getBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, false)) {
            ConfigHelper.updatePrefs(context, appWidgetId,ConfigHelper.WidgetType.CLOCK);
            
            // commit the "done" value
            Editor myPrefsEdit = myPrefs.edit();
            myPrefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, true);
            myPrefsEdit.commit();
        }
        
    	int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);

        Resources res = context.getResources();
        // bgPref is an index into the drawable array; getResourceId falls back to 0 when that slot
        // holds no resource, and recycle releases the TypedArray before the id is used.
        TypedArray myBGs = res.obtainTypedArray(R.array.array_widgetbg_drawables);
        int bgId = myBGs.getResourceId(bgPref,0);
        myBGs.recycle();
        views.setInt(R.id.clock_layout, "setBackgroundResource",bgId);
        
        String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
        // Suffix added to every digit drawable name: empty for white, "_black" for any other
        // colour choice.
        String color = "";
        
        /*
         * Text Color
         */
        if(color2Pref.equals("White")) {
			// Only the exact value "White" gives white text and images; every other value falls to
			// the black branch.
			views.setTextColor(R.id.clock_date,
					context.getResources().getColor(R.color.white));
	        if(!keyguard) {
	        	views.setImageViewResource(R.id.colon, R.drawable.clock_colon);
	        } else {
	        	views.setImageViewResource(R.id.colon, R.drawable.clock_colonk);
	        }
            views.setTextColor(R.id.clock_alarm,context.getResources().getColor(R.color.whitetrans));
			// setTextViewCompoundDrawables needs API 16, so older devices keep the alarm icon the
			// layout declares.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.setTextViewCompoundDrawables(R.id.clock_alarm, R.drawable.alarm_white, 0,0, 0);
			}
        } else {
        	color="_black";
			views.setTextColor(R.id.clock_date,
					context.getResources().getColor(R.color.black));
	        if(!keyguard) {
	        	views.setImageViewResource(R.id.colon, R.drawable.clock_colon_black);
	        } else {
	        	views.setImageViewResource(R.id.colon, R.drawable.clock_colonk_black);
	        }
            views.setTextColor(R.id.clock_alarm,context.getResources().getColor(R.color.blacktrans));
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.setTextViewCompoundDrawables(R.id.clock_alarm, R.drawable.alarm, 0,0, 0);
			}
        }
        
        /*
         * Date
         */
        if(myDatePref) {
            views.setViewVisibility(R.id.clock_date, View.VISIBLE);
        	String dateStr = "";
        	// weekDay runs from 0 for Sunday and month from 0 for January, so weekDay 3, month 0
        	// and monthDay 5 give "Wed, January 5".
        	switch(now.weekDay) {
        	case 0:
        		dateStr = dateStr + "Sun, ";
        		break;
        	case 1:
        		dateStr = dateStr + "Mon, ";
        		break;
        	case 2:
        		dateStr = dateStr + "Tue, ";
        		break;
        	case 3:
        		dateStr = dateStr + "Wed, ";
        		break;
        	case 4:
        		dateStr = dateStr + "Thu, ";
        		break;
        	case 5:
        		dateStr = dateStr + "Fri, ";
        		break;
        	case 6:
        		dateStr = dateStr + "Sat, ";
        		break;
        	}    
        	
        	switch (now.month) {
        	case 0:
        		dateStr = dateStr + "January ";
        		break;
        	case 1:
        		dateStr = dateStr + "February ";
        		break;
        	case 2:
        		dateStr = dateStr + "March ";
        		break;
        	case 3:
        		dateStr = dateStr + "April ";
        		break;
        	case 4:
        		dateStr = dateStr + "May ";
        		break;
        	case 5:
        		dateStr = dateStr + "June ";
        		break;
        	case 6:
        		dateStr = dateStr + "July ";
        		break;
        	case 7:
        		dateStr = dateStr + "August ";
        		break;
        	case 8:
        		dateStr = dateStr + "September ";
        		break;
        	case 9:
        		dateStr = dateStr + "October ";
        		break;
        	case 10:
        		dateStr = dateStr + "November ";
        		break;
        	case 11:
        		dateStr = dateStr + "December ";
        		break;
        	}  
        	
        	dateStr = dateStr + now.monthDay;
        	views.setTextViewText(R.id.clock_date, dateStr);
        } else {
            views.setViewVisibility(R.id.clock_date, View.GONE);
        }
        
        int currHr = now.hour;
        
        /*
         * AM/PM
         */
        if(!myMiliTime) { //If in 12-hr format...
            // Hour 0 shows AM and becomes 12, hour 12 shows PM and stays 12, hour 15 shows PM and
            // becomes 3.
            if(currHr >= 12) {
                if(color2Pref.equals("White")) {
                    views.setImageViewResource(R.id.clock_ampm, R.drawable.clock_pm);
                } else {
                    views.setImageViewResource(R.id.clock_ampm, R.drawable.clock_pm_black); 
                }
            } else {
                if(color2Pref.equals("White")) {
                    views.setImageViewResource(R.id.clock_ampm, R.drawable.clock_am);
                } else {
                    views.setImageViewResource(R.id.clock_ampm, R.drawable.clock_am_black); 
                }
            }
        	if(currHr > 12) {
        	    currHr = currHr - 12;
        	}
        	if(currHr == 0) {
        	    currHr = 12;
        	}
        } else {
        	views.setViewVisibility(R.id.clock_ampm,View.GONE);
        }
        
        /*
         * Alarm
         */
        
        if(myAlarmPref) {
	        // The system's formatted next-alarm string; null or empty hides the line even when the
	        // preference is on.
	        String nextAlarm = Settings.System.getString(context.getContentResolver(),Settings.System.NEXT_ALARM_FORMATTED);
	        if(nextAlarm != null && !nextAlarm.equals("")) {
	        		views.setViewVisibility(R.id.clock_alarm,View.VISIBLE);
	        		views.setTextViewText(R.id.clock_alarm, nextAlarm);
	        } else {
	        		views.setViewVisibility(R.id.clock_alarm,View.GONE);
	        }
        } else {
    		views.setViewVisibility(R.id.clock_alarm,View.GONE);
        }
        
        int hrDgt1;
        int hrDgt2;
        
        // currHr/10 is already integer division, so hour 9 gives digits 0 and 9, and hour 12 gives
        // 1 and 2.
        hrDgt1 = (int) Math.floor(currHr/10);

        hrDgt2 = currHr%10;
        
        String hr1 = "";
        String hr2 = "";
        if(!keyguard) {
            // Names follow num_<digit>, then "k" for the lock screen, then the colour suffix;
            // digit 7 on the lock screen in black gives "num_7k_black".
            hr1 = "num_"+hrDgt1+color;
            hr2 = "num_"+hrDgt2+color;
        } else {
        	hr1 = "num_"+hrDgt1+"k"+color;
        	hr2 = "num_"+hrDgt2+"k"+color;
        }
        
        // getIdentifier looks the drawable up by name at run time and returns 0 when no drawable
        // has that name.
        int hr1id = context.getResources().getIdentifier(hr1,"drawable","com.solvotec.cleanwidgets");
        int hr2id = context.getResources().getIdentifier(hr2,"drawable","com.solvotec.cleanwidgets");
        // In 24-hour mode a leading zero is drawn, as in 09; in 12-hour mode a zero tens digit is
        // blanked, so 9 o'clock shows one digit.
        if(myMiliTime || !(hrDgt1 == 0)) {
          views.setImageViewResource(R.id.clock_hrs_1,hr1id);
        } else {
          views.setImageViewResource(R.id.clock_hrs_1, R.drawable.empty); // blank the leading zero in 12-hour format
        }
        views.setImageViewResource(R.id.clock_hrs_2,hr2id);
        
        int currMn = now.minute;
        
        int mnDgt1;
        int mnDgt2;
        
        // Minutes always show two digits, so minute 5 draws 0 and 5.
        mnDgt1= (int) Math.floor(currMn/10);
        mnDgt2 = currMn%10;
        String mn1 = "";
        String mn2 = "";
        if(!keyguard) {
           mn1 = "num_"+mnDgt1+color;
           mn2 = "num_"+mnDgt2+color;
        } else {
        	mn1 = "num_"+mnDgt1+"k"+color;
        	mn2 = "num_"+mnDgt2+"k"+color;
        }
        int mn1id = context.getResources().getIdentifier(mn1,"drawable","com.solvotec.cleanwidgets");
        int mn2id = context.getResources().getIdentifier(mn2,"drawable","com.solvotec.cleanwidgets");
        views.setImageViewResource(R.id.clock_mns_1,mn1id);
        views.setImageViewResource(R.id.clock_mns_2,mn2id);
        // This push replaces the whole widget with the fully built views, including the bare
        // layout onUpdate sent first.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }


	/**
	 * The one tick PendingIntent: every alarm is set with it and onDisabled cancels it, so the
	 * cancel matches. On API 19+ each tick is a one-shot alarm.
	 */
	private PendingIntent createClockTickIntent(Context context) {
		// Same action and request code 0 on every call, so each PendingIntent built here matches
		// the others, which alarm replacement and cancel rely on.
		Intent intent = new Intent(CLOCK_WIDGET_UPDATE);
		
		// The repeating alarm below API 19 keeps one reusable PendingIntent; from API 19 each tick
		// is a single delivery.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				Build.VERSION.SDK_INT < 19 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_ONE_SHOT);
		return pendingIntent;
	}

	@Override
	@SuppressLint("NewApi")
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Time now = new Time();
		now.setToNow();
		// Delay to the next whole minute: at second 45 it is 15 s, stored as 15000 ms; at second 0
		// it is a full 60000 ms.
		int secsTilStart = 60-now.second;
		secsTilStart = secsTilStart*1000;
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(Build.VERSION.SDK_INT < 19) {
			// RTC counts from wall-clock time, so the start is now plus the delay, repeating every
			// 60000 ms.
			alarmManager.setRepeating(AlarmManager.RTC, now.toMillis(true)+secsTilStart, 60000,createClockTickIntent(context));
			
		} else {
			// ELAPSED_REALTIME counts from boot, so the start is measured from
			// SystemClock.elapsedRealtime instead of wall time.
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+secsTilStart, createClockTickIntent(context));
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels the pending alarm because the PendingIntent built here matches the one every
		// alarm was set with.
		alarmManager.cancel(createClockTickIntent(context));
        
	}
	
	@Override
	@SuppressLint("NewApi") 
    public void onReceive(Context context, Intent intent) {

      // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
      // onDisabled before the custom actions below are checked.
      super.onReceive(context, intent);
        
        // On API 19+ exact alarms don't repeat, so schedule the next tick here
        if(intent.getAction().equals(CLOCK_WIDGET_UPDATE) && Build.VERSION.SDK_INT >= 19) {
    		Time now = new Time();
    		now.setToNow();
    		// Second 45 gives 15000 ms; the delay is zero only when the second reads 60, and the
    		// check then waits a full minute instead of firing at once.
    		int secsTilStart = 60-now.second;
    		secsTilStart = secsTilStart*1000;
    		if(secsTilStart==0) { secsTilStart = 60000;}
        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+secsTilStart, createClockTickIntent(context));
        }
        
        // also update when the global alarm is changed
        if (intent.getAction().equals(CLOCK_WIDGET_UPDATE) || intent.getAction().equals(ALARM_BROADCAST)) {
            // Built from this provider's class name, so ids covers every placed instance of the
            // clock.
            ComponentName thisAppWidget = new ComponentName(
                    context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);

            for (int appWidgetID : ids) {
                updateAppWidget(context, appWidgetManager, appWidgetID);
            }
        } else {
            // Any other action has already been handled by the base class call above.
            return;
        }
    }
}
