/*
 * Turns the camera flash into a torch from a home-screen widget. A tap broadcasts
 * ACTION_WIDGET_RECEIVER back to this provider; onReceive toggles the light and then redraws every
 * widget of this provider through onUpdate and updateAppWidget. The icon comes from the on/off
 * state plus each widget's colour preferences, and the background from its stored index. The light
 * state and the open Camera are static, so every widget instance in the process shares them, and
 * the torch lasts only while that Camera is held.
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
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class FlashlightWidget extends AppWidgetProvider {
    /**
     * Action of the tap broadcast built in updateAppWidget and matched in onReceive.
     */
    public static String ACTION_WIDGET_RECEIVER = "com.solvotec.cleanwidgets.FLASHCLICK";
    
    /**
     * A new provider object is made for each broadcast, so this holds only the parameters of the
     * current toggle.
     */
    Camera.Parameters parameters;
    static Camera camera = null;
    private static boolean isLightOn = false;

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            //this creates the widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flashlight_toggle_layout);
            // A bare layout is pushed first, then replaced by the full views from updateAppWidget.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
	
   public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Get the layout for the App Widget and attach an on-click listener to the layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flashlight_toggle_layout);
        
        Intent intent = new Intent(ACTION_WIDGET_RECEIVER);
        // Request code 0 and the same intent give every widget one shared PendingIntent; tapping
        // any of them toggles the shared light.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.flashToggleLayout, pendingIntent);  
        
        // old prefs clean
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This per-widget flag records that updatePrefs has already run; once it is true, later
        // updates skip the clean-up.
        if(!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, false)) {
        	ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.FLASH); // clean up
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	prefsEdit.putBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, true);
        	prefsEdit.commit();
        }
        
        // Set the flashlight icon image
        String colorPref = ConfigHelper.loadColorPref(context, appWidgetId);
        String color2Pref = ConfigHelper.loadColor2Pref(context, appWidgetId);
        // A null colour preference throws from equals; the catch skips the icon push but the
        // background is still set below.
        try {
	        // On uses one of seven colour names, and an unmatched name keeps the layout's icon;
	        // off uses white only for "White", and black otherwise.
	        if(isLightOn) {
	        	if (colorPref.equals("Green")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_green);
	        	}
	        	else if (colorPref.equals("Sea Green")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_seagreen);
	        	}
	        	else if (colorPref.equals("Blue")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_blue);
	        	}
	        	else if (colorPref.equals("Purple")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_purple);
	        	}
	        	else if (colorPref.equals("Pink")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_pink);
	        	}
	        	else if (colorPref.equals("Red")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_red);
	        	}
	        	else if (colorPref.equals("Yellow")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_yellow);
	        	}
	        }
	        else {
	        	if (color2Pref.equals("White")) {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_white);
	        	}
	        	else {
	        		views.setImageViewResource(R.id.flashToggleButton, R.drawable.flashlight_black);
	        	}
	        }
	        
	        appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch(Exception e) {e.printStackTrace();}
        
        // Set the widget background
        int bgPref = ConfigHelper.loadBackgroundPref(context, appWidgetId);
        TypedArray bgDrawables = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
        // Turns the stored index into a drawable id, e.g. bgPref 2 gives the third array entry's
        // id, or 0 when that entry is not a resource.
        int bgId = bgDrawables.getResourceId(bgPref, 0);
        // Only the int id is needed, so the array is recycled before the views are built.
        bgDrawables.recycle();
		views.setInt(R.id.flashToggleLayout, "setBackgroundResource", bgId);
        // Second push, now carrying the background as well as the icon.
        appWidgetManager.updateAppWidget(appWidgetId, views);
   }
	

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // Other actions, such as the update broadcast handled by super, only refresh the widgets.
        if (intent.getAction().equals(ACTION_WIDGET_RECEIVER))
        	switchToggle(context);

        // Refresh all widgets of this provider
        AppWidgetManager myAWM = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, FlashlightWidget.class);
        // Every placed widget is redrawn, so all of them show the same shared on/off state.
        int[] ids = myAWM.getAppWidgetIds(cn);
        onUpdate(context, myAWM, ids);
    }

	
   /**
    * Flips the shared light state; turning on needs an open camera in torch mode, and turning off
    * releases it.
    */
   void switchToggle(Context context)
    {      
        if(!isLightOn) {
        	// Camera.open returns null when the device has no back-facing camera, and throws when
        	// another app holds it; both show the no-camera message.
        	try {
        		camera = Camera.open();
        	} catch (RuntimeException e) {
        		camera = null;
        	}
        	if (camera == null)
        	{
        		Toast.makeText(context, R.string.no_camera, Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
        		parameters = camera.getParameters();
	            // Torch mode keeps the flash lit while preview runs, not just for a photo.
	            parameters.set("flash-mode", "torch");
	            try
	            {
	                camera.setParameters(parameters);
	                camera.startPreview();
	                // The light counts as on only after both calls succeed. On failure the state
	                // stays off and the camera is released, so the next toggle can open it.
	                isLightOn = true;
	            } 
	            catch(Exception ex) 
	            {
	            	camera.release();
	            	camera = null;
	            	Toast.makeText(context, R.string.no_flash, Toast.LENGTH_SHORT).show();
	            }
        	}
        }
        else
        {
            // Stopping the preview turns the flash off, and releasing frees the camera for other
            // apps; the state becomes off even if no camera was held.
            if(camera != null)
            {
               camera.stopPreview();
               camera.release();
               camera = null;
            }
            isLightOn = false;
        }
    }

}
