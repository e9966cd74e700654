/*
 * Home-screen widget that toggles the system auto-rotate setting and shows its state. A tap sends
 * the ROTATECLICK broadcast, and onReceive flips Settings.System.ACCELEROMETER_ROTATION and sends
 * ROTATECHANGE. On receiving ROTATECHANGE, onReceive redraws every instance through onUpdate.
 * updateAppWidget is shared with the configure screen: it picks the on icon from the saved color
 * text or the off icon from the second color, and the background from the saved index into the
 * drawable array.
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

public class RotateWidget extends AppWidgetProvider {
	
	/**
	 * Action carried by the tap PendingIntent and matched in onReceive.
	 */
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.ROTATECLICK";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each id first gets the bare layout, then updateAppWidget replaces it with the styled
            // views.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.rotate_toggle_layout);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

		// Auto-rotate counts as on only when the setting reads exactly 1; a missing setting
		// defaults to 0, which is off.
		boolean toggle = false;
		if(Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,0) == 1)
			toggle = true;
		
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rotate_toggle_layout);

    	Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		// Request code 0 and no extras, so all instances share one tap intent; which widget was
		// tapped does not matter because the setting is system-wide.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent,0);
		views.setOnClickPendingIntent(R.id.rotateToggleLayout,pendingIntent);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// ConfigHelper.updatePrefs runs only the first time for a widget id, because the flag
		// keyed by NEEDS_UPDATE plus the id is then set to true.
		if (!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false)){
			ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.ROTATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
			prefsEdit.commit();
		}
		
		String widgetColor = ConfigHelper.loadColorPref(context, appWidgetId);
		String widgetColor2 = ConfigHelper.loadColor2Pref(context, appWidgetId);

        // If the on state has color text not listed below, the layout's own image stays. A null
        // loaded value makes equals throw, and the catch lets the background step still run.
        try{
			if(toggle){
				if(widgetColor.equals("Green"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_green);
				else if(widgetColor.equals("Sea Green"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_seagreen);
				else if(widgetColor.equals("Blue"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_blue);
				else if(widgetColor.equals("Purple"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_purple);
				else if(widgetColor.equals("Pink"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_pink);
				else if(widgetColor.equals("Red"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_red);
				else if(widgetColor.equals("Yellow"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_yellow);
			} else {
				// Off state has two choices: White gives the white icon and any other text gives
				// the black one.
				if(widgetColor2.equals("White"))
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_white);
				else
					views.setImageViewResource(R.id.rotateToggleButton, R.drawable.rotate_black);
			}
	        appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e){
        	e.printStackTrace();
        }
		
		int widgetBg = ConfigHelper.loadBackgroundPref(context, appWidgetId);
		// The saved index is looked up in the same array RotateConfigure previews from;
		// getResourceId falls back to 0 if the entry holds no resource.
		TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
		int bgId = bgDrawables.getResourceId(widgetBg, 0);
		// Only the id is needed, so the array is recycled before the views are pushed.
		bgDrawables.recycle();
		views.setInt(R.id.rotateToggleLayout, "setBackgroundResource", bgId);
    	// Second push sends both icon and background, and it still happens when the first push was
    	// skipped by the catch.
    	appWidgetManager.updateAppWidget(appWidgetId, views);

    }
	

	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		
		// A tap only flips the setting; the ROTATECHANGE broadcast sent from switchToggle triggers
		// the redraw.
		if(intent.getAction().equals(ACTION_WIDGET_RECEIVER)){
			switchToggle(context);
		}
		if(intent.getAction().equals("com.solvotec.cleanwidgets.ROTATECHANGE")){
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			// Redraws every placed RotateWidget, since all of them show the same system setting.
			ComponentName cn = new ComponentName(context, RotateWidget.class);
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
		}
			
	}
	
	void switchToggle(Context context){
		boolean toggle = false;
		if(Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,0) == 1)
			toggle = true;
		// Writes the opposite value: reading 1 writes 0, and any other reading writes 1.
		Settings.System.putInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,toggle?0:1);
		// Announces the change; onReceive handles this action by redrawing all instances with the
		// new state.
		Intent intent = new Intent("com.solvotec.cleanwidgets.ROTATECHANGE");
		context.sendBroadcast(intent);
	}
	
}
