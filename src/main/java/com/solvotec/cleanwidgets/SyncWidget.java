/*
 * Home-screen widget that shows and flips the device's master auto-sync setting. A tap sends a
 * broadcast that onReceive hands to switchToggle, which inverts the setting and then broadcasts a
 * change action. When that action arrives, onUpdate redraws every instance of this widget.
 * updateAppWidget builds each instance from per-widget preferences read through ConfigHelper: a
 * colored icon when sync is on, an off-color icon when it is off, and a chosen background.
 */
package com.solvotec.cleanwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class SyncWidget extends AppWidgetProvider {
	
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.SYNCCLICK";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews views = new RemoteViews(context.getPackageName(), 
					R.layout.sync_toggle_layout);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			// The bare layout pushed just above is replaced by the styled one built here.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		boolean isEnabled = ContentResolver.getMasterSyncAutomatically();
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sync_toggle_layout);
		
		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		

		// Every instance uses request code 0 and the same action-only intent, so all instances
		// share one PendingIntent and a tap on any of them sends the identical broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.syncToggleLayout, pendingIntent);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The key is per widget, for example NEEDS_UPDATE followed by 12 for widget 12. While it
		// is unset, updatePrefs runs for this widget as SYNC, and storing the flag makes later
		// redraws skip it.
		if (!(prefs.getBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, false))) {
    		ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.SYNC);
    		SharedPreferences.Editor prefsEdit = prefs.edit();
    		prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, true);
    		prefsEdit.commit();
    	}
		
		String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
		String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
		
		try {
			
			// When sync is on, the icon is chosen by matching the saved name, and a name outside
			// the seven listed leaves the layout's own image. When it is off, the icon is white
			// only for "White" and black otherwise.
			if (isEnabled == true) {
						
				if (colorPref.equals("Green"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_green);
				else if (colorPref.equals("Sea Green"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_seagreen);
				else if (colorPref.equals("Blue"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_blue);
				else if (colorPref.equals("Purple"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_purple);
				else if (colorPref.equals("Pink"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_pink);
				else if (colorPref.equals("Red"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_red);
				else if (colorPref.equals("Yellow"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_yellow);
				
			} else {
				
				if (color2Pref.equals("White"))
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_white);
				else
					views.setImageViewResource(R.id.syncToggleButton, R.drawable.sync_black);
				
			}
			
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
	    	
	    } catch (Exception e) {
	    	// An exception here, for example from a null preference string, is only printed. The
	    	// push inside the try is then skipped, but the background step below still runs and
	    	// pushes the views.
	    	e.printStackTrace();
	    }
		
		int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		
		TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		int bgId = 0;
		
		// The background preference is an index into the drawable array, so 2 takes the third
		// entry's resource ID, or 0 if that entry has none. Only the int is kept, so the array can
		// be recycled right away.
		bgId = bgDrawables.getResourceId(bgPref, 0);
		bgDrawables.recycle();
		
		// Invokes setBackgroundResource on the layout root inside the host, and this push carries
		// both the icon and the background.
		views.setInt(R.id.syncToggleLayout, "setBackgroundResource", bgId);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    super.onReceive(context, intent);
	        
	    // A click only flips the setting; the instances are redrawn when the follow-up change
	    // broadcast comes back here.
	    if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
	        switchToggle(context);
	    }
	    
	    /* Show correct icon onReceive */
	    if (intent.getAction().equals("com.solvotec.cleanwidgets.SYNCCHANGE")) {
	    	AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
	    	ComponentName cn = new ComponentName(context, SyncWidget.class);
	    	this.onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
	    }
	    
	}
	
	void switchToggle(Context context) {
		
		// The code reads the current value and writes its opposite, so a tap inverts whatever
		// state the setting is in, even if it was changed elsewhere.
		boolean isEnabled = ContentResolver.getMasterSyncAutomatically();
		if (isEnabled == true) {
			ContentResolver.setMasterSyncAutomatically(false); 
		} else {
			ContentResolver.setMasterSyncAutomatically(true);
		}
		
		/* Notify receiver of change */
		Intent intent = new Intent("com.solvotec.cleanwidgets.SYNCCHANGE");
		context.sendBroadcast(intent);
	    
	}
	
}
