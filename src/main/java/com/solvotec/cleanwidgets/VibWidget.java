/*
 * Home-screen widget that switches the ringer between normal and vibrate. A tap sends a broadcast
 * that onReceive passes to switchToggle. The ringer-mode change that follows arrives as a system
 * broadcast, on which onUpdate redraws every instance, so changes made outside the widget show up
 * too. updateAppWidget draws each instance from its ConfigHelper preferences: a colored icon when
 * the ringer is not normal, an off-color icon when it is, and a chosen background.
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
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class VibWidget extends AppWidgetProvider {
	
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.VIBCLICK";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews views = new RemoteViews(context.getPackageName(), 
					R.layout.vib_toggle_layout);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			// The bare layout pushed just above is replaced by the styled one built here.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vib_toggle_layout);

		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		AudioManager audMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		/* Register pending intent to toggle vibrate */
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.vibToggleLayout, pendingIntent);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The flag is keyed by widget id. The first time it is missing, updatePrefs runs for this
		// widget as VIBR, and the stored flag makes later calls skip that step.
		if (!(prefs.getBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, false))) {
    		ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.VIBR);
    		SharedPreferences.Editor prefsEdit = prefs.edit();
    		prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, true);
    		prefsEdit.commit();
    	}
		
		String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
		String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
		
		try {
			/* Set correct icon on creation */
			if (audMan.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			
				if (colorPref.equals("Green"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_green);
				else if (colorPref.equals("Sea Green"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_seagreen);
				else if (colorPref.equals("Blue"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_blue);
				else if (colorPref.equals("Purple"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_purple);
				else if (colorPref.equals("Pink"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_pink);
				else if (colorPref.equals("Red"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_red);
				else if (colorPref.equals("Yellow"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_yellow);
				
			} else {
				
				if (color2Pref.equals("White"))
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_white);
				else
					views.setImageViewResource(R.id.vibToggleButton, R.drawable.vibrate_black);
				
			}


	    	appWidgetManager.updateAppWidget(appWidgetId, views);

	    } catch (Exception e) {
	    	// On an exception only the trace is printed and the push above is skipped. The
	    	// background below is still applied and pushed.
	    	e.printStackTrace();
	    }
		
		int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		int bgId = 0;
		
		// The saved index picks an array entry, so 1 takes the second one, and an entry with no
		// resource yields 0. The array is recycled as soon as the int is read.
		bgId = bgDrawables.getResourceId(bgPref, 0);
		bgDrawables.recycle();
		
		views.setInt(R.id.vibToggleLayout, "setBackgroundResource", bgId);
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    super.onReceive(context, intent);
	        
	    /* Toggle vibrate onReceive */
	    if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
	        switchToggle(context);
	    }
	    
	    /* Show correct icon onReceive */
	    if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
	    	AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
	    	ComponentName cn = new ComponentName(context, VibWidget.class);
	    	// Redraws every placed instance of this provider, not only the one tapped.
	    	this.onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
	    }
	    
	}
	
	void switchToggle(Context context) {
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		AudioManager audMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		/* Get correct state and toggle between normal and vibrate ringer modes */
		if (audMan.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
			audMan.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			/* Short vibration on switching to vibrate mode */
			v.vibrate(300);
		} else {
			audMan.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}

	}
	
}
