/*
 * Draws a Bluetooth toggle widget whose icon follows the adapter state: the "on" color when
 * enabled, the "off" color when fully off, and an hourglass while it is changing, over a
 * background picked by a stored index. A tap sends the private ACTION_WIDGET_RECEIVER broadcast,
 * which onReceive hands to switchToggle. When an ACTION_STATE_CHANGED broadcast arrives, onReceive
 * redraws every instance through onUpdate. BtConfigure calls updateAppWidget directly after setup.
 */
package com.solvotec.cleanwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BtWidget extends AppWidgetProvider {
	/**
	 * The same action string builds the tap PendingIntent and is matched in onReceive.
	 */
	public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.BTCLICK";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// This blank layout is replaced right away by the full update on the next lines.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bluetooth_toggle_layout);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bluetooth_toggle_layout);
		// On a device without Bluetooth this is null, so isEnabled throws and the catch below
		// shows the toast.
		BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
		
		Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
        // Request code 0 and no extras make every instance share one PendingIntent, so a tap on
        // any of them toggles the single adapter.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.btToggleLayout, pendingIntent);
        
        // Do all this preference-based stuff
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Migrate the stored preferences once per widget
        if(!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, false)){
        	// The flag stored afterwards under the same id-suffixed key keeps this step from
        	// running again for the widget.
        	ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.BLUETOOTH);
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE + appWidgetId, true);
        	prefsEdit.commit();
        }
        // END preferences stuff
        
        
        String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
        String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
        
        // Check to see that the Bluetooth is supported/initialized
        try{
        	// If it's on, update the widget accordingly
        	if(btAdap.isEnabled()){
	        	// A stored name that matches none of these keeps the layout's default image.
	        	if(colorPref.equals("Green")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_green);
	        	}
	        	else if(colorPref.equals("Sea Green")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_seagreen);
	        	}
	        	else if(colorPref.equals("Blue")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_blue);
	        	}
	        	else if(colorPref.equals("Purple")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_purple);
	        	}
	        	else if(colorPref.equals("Pink")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_pink);
	        	}
	        	else if(colorPref.equals("Red")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_red);
	        	}
	        	else if(colorPref.equals("Yellow")){
	        		views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_yellow);
	        	}
        	} else{
        		// Fully off shows the off icon, any other state shows it as transitioning
        		if(btAdap.getState()==BluetoothAdapter.STATE_OFF){
	        		if(color2Pref.equals("White")){
	        			views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_white);
	        		} else{
	        			views.setImageViewResource(R.id.btToggleButton, R.drawable.bluetooth_black);
	        		}
	        		
        		}
        		else{
        			if(color2Pref.equals("White")){
	        			views.setImageViewResource(R.id.btToggleButton, R.drawable.hourglass);
	        		}else{
		        		views.setImageViewResource(R.id.btToggleButton, R.drawable.hourglass_black);
	        		} 
        		}
        	
        	} // END is enabled
	        
	        // Skipped when an exception is thrown; the background step below still pushes the
	        // views.
	        appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch(Exception e){
        	// If Bluetooth is somehow unsupported, spawn a toast message
        	Toast.makeText(context, "Your device doesn't appear to support Bluetooth, sorry!", Toast.LENGTH_SHORT).show();
        }
        
        // Set background accordingly
        TypedArray bgDrawables;
        int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
        bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
        // A stored index maps to a resource id, with 0 as the default when the entry has none. The
        // array is recycled as soon as that id is read.
        int bgId = bgDrawables.getResourceId(bgPref, 0);
        bgDrawables.recycle();
        // RemoteViews calls View.setBackgroundResource by name; an id of 0 clears the background.
        views.setInt(R.id.btToggleLayout, "setBackgroundResource", bgId);
        appWidgetManager.updateAppWidget(appWidgetId, views);        
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass still routes the standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
		// If the intent has the name we captured, process the click
		if(intent.getAction().equals(ACTION_WIDGET_RECEIVER)){
			switchToggle(context);
		}
		
		// If the Bluetooth settings have changed, make sure the widget follows suit
		if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, BtWidget.class);
			// Redraws every instance of this provider, not only the one that was tapped.
			onUpdate(context, myAWM, myAWM.getAppWidgetIds(cn)); 
		}

	}
	
	void switchToggle(Context context){
		BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
		
		// Another security precaution
		try{
			// Process the click
			// Turn off if it's on, turn on if it's off
			if(btAdap.isEnabled()){
				// enable and disable only start the change; the icon is updated later, when the
				// state-change broadcasts reach onReceive. A false return means the request was
				// refused straight away.
				if(!btAdap.disable()){
					Toast.makeText(context, "Failed to disable Bluetooth", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				if(!btAdap.enable()){
					Toast.makeText(context, "Failed to enable Bluetooth", Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){
			// If Bluetooth is unavailable, just display a toast
			Toast.makeText(context, "Your device doesn't appear to support Bluetooth, sorry!", Toast.LENGTH_SHORT).show();
		}
	}
}
