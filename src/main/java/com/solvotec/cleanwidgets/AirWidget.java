/*
 * Draws the airplane-mode toggle widget and flips the system airplane setting when it is tapped.
 * onUpdate and the configure screen both go through updateAppWidget. That method picks the icon
 * from the current airplane state and the colours ConfigHelper saved for the widget id, then
 * applies the saved background. A tap sends ACTION_WIDGET_RECEIVER back to this receiver, which
 * calls switchToggle. A SERVICE_STATE broadcast makes every instance redraw so the icon follows
 * the new state.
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
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AirWidget extends AppWidgetProvider {
	
	/**
	 * Carried by each widget's click intent and matched in onReceive. Every instance sends the
	 * same action without a widget id, since the toggle is device-wide.
	 */
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.AIRCLICK";

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int count = appWidgetIds.length;

		for (int i = 0; i < count; i++) {
			int widgetId = appWidgetIds[i];
			
			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.air_toggle_layout);
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(widgetId, views);
			// The bare layout pushed just above is replaced here by the fully styled one.
			updateAppWidget(context, appWidgetManager, widgetId);
		}
	}

	public static void updateAppWidget(Context context,AppWidgetManager appWidgetManager, int widgetId) {
		
		// The setting holds 1 when airplane mode is on; if the value is missing it defaults to 0,
		// read as off.
		boolean isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.air_toggle_layout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs ConfigHelper.updatePrefs only once per widget id. The flag is then committed, so
		// later redraws skip that call.
		if(!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE+widgetId, false))
		{
			ConfigHelper.updatePrefs(context, widgetId, ConfigHelper.WidgetType.AIR);
			SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ConfigHelper.NEEDS_UPDATE+widgetId, true);
            editor.commit();
		}
		//set up listener for the click of the widget
		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
		// Request code 0 and an identical intent give every widget the same PendingIntent. That
		// works because the broadcast carries no per-widget data.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.airToggleLayout, pendingIntent);
		//update the text/image views
		
		String colors = ConfigHelper.loadColorPref(context, widgetId);
	    String colors2 = ConfigHelper.loadColor2Pref(context, widgetId);
	    
	    try {
	    	// The on state looks up the saved main colour by exact name, and a name outside the
	    	// seven listed sets no image, so the layout default shows. The off state is white only
	    	// for "White" and black for any other value.
	    	if(isEnabled)
	    	{
	    		if(colors.equals("Green"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_green);
		    	}
		    	else if(colors.equals("Sea Green"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_seagreen);
		    	}
		    	else if(colors.equals("Blue"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_blue);
		    	}
		    	else if(colors.equals("Purple"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_purple);
		    	}
		    	else if(colors.equals("Pink"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_pink);
		    	}
		    	else if(colors.equals("Red"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_red);
		    	}
		    	else if(colors.equals("Yellow"))
		    	{
		    		views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_yellow);
		    	}
	    	}
	    	else
	    	{
	    		if(colors2.equals("White"))
	    		{
	    			views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_white);
	    		}
	    		else
	    		{
	    			views.setImageViewResource(R.id.widgetPreviewWindow, R.drawable.airplane_black);
	    		}
	    	}
	    	
	    	appWidgetManager.updateAppWidget(widgetId, views);
	    	
	    	
	    } catch (Exception e) {
	    	// A failure here, such as a missing saved colour making equals throw, skips the icon
	    	// and the first push. The background below is still applied.
	    	e.printStackTrace();
	    }
	    
	  
	    //set the backgrounds
	    int whichBg = ConfigHelper.loadBackgroundPref(context, widgetId);
	    // Only the resource id is needed, so the array is recycled right after it is read. setInt
	    // then has the host call setBackgroundResource on the root layout with that id.
	    final TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
	    final int drawable_id = bgDrawables.getResourceId(whichBg, 0);
	    bgDrawables.recycle();
	    views.setInt(R.id.airToggleLayout, "setBackgroundResource", drawable_id);
	    // The same RemoteViews still holds the image actions from above, so this second push
	    // carries the icon and the background together.
	    appWidgetManager.updateAppWidget(widgetId, views);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // super dispatches the standard widget broadcasts, so onUpdate still runs for an update
	    // request before the custom actions are checked.
	    super.onReceive(context, intent);

	    if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
	              switchToggle(context);
	    }
	    if (intent.getAction().equals("android.intent.action.SERVICE_STATE")) {
            AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context,AirWidget.class);
            onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn));
        }
	}
	
	void switchToggle(Context context){
		// From API 17 this airplane setting cannot be written by ordinary apps, so only a message
		// is shown.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			Toast.makeText(context, "Airplane Mode toggle is unavailable in Android 4.2 and higher, sorry!",Toast.LENGTH_SHORT).show();
		} else {
		    // Is AirPlane mode currently enabled?
		    boolean isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		    // Toggle airplane mode.
		    Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
		    // The change broadcast carries the new state. For example, a stored 1 is rewritten as
		    // 0 and sent with state false.
		    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		    intent.putExtra("state", !isEnabled);
		    context.sendBroadcast(intent);
		}
	}
}
