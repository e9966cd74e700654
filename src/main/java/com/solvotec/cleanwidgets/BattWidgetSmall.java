/*
 * Runs a home-screen battery widget that shows the charge as a dial of 20 segments. onEnabled
 * starts a repeating alarm that broadcasts BATT_WIDGET_UPDATE every 30 seconds. onReceive reads
 * the current battery state into the static level and plugged fields, then calls updateAppWidget
 * for every instance of this provider. updateAppWidget builds a complete RemoteViews each time:
 * segment artwork for the chosen colour, charge icon, background, extra text, and which segments
 * are visible. Below API 11 the segments come from rotated PNG files that generateRotatedImages
 * writes to internal storage. onDisabled cancels the alarm with an equal PendingIntent.
 */
package com.solvotec.cleanwidgets;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Battery indicator widget implementation 
 * 
 * There are two modes:
 * Pre-Honeycomb: Takes a single image and pre-generates all the necessary rotated instances from it
 * Honeycomb+: Sets the battery drawable directly on each of the 20 dial views
 */
public class BattWidgetSmall extends AppWidgetProvider {
 
	/**
	 * Action string shared by the alarm PendingIntent, the redraw broadcast in
	 * generateRotatedImages and the check in onReceive; all three must use the same value or ticks
	 * are ignored.
	 */
	public static String BATT_WIDGET_UPDATE = "com.solvotec.cleanwidgets.CLEANBATTS_UPDATE";
	/**
	 * Last battery level read in onReceive, shared by every widget instance; it stays 100 until
	 * the first tick, so a new widget first draws a full dial.
	 */
	private static int level = 100;
	/**
	 * EXTRA_PLUGGED value from the last tick; 0 means running on battery, and any other value
	 * shows the charging icon when that option is selected.
	 */
	private static int plugged = 0;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int count = appWidgetIds.length;

        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            // The bare layout is pushed first; the call below then builds and pushes the full view
            // set for the same id, which replaces it.
            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.battslayout);
            appWidgetManager.updateAppWidget(widgetId, views);
            updateAppWidget(context, appWidgetManager, widgetId);
    }
    }
    
    // Builds the widget views; clicking launches the system power usage screen
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

    	// A new RemoteViews is built on each call, so every push carries the whole widget state
    	// rather than a change on top of earlier pushes.
    	RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.battslayout);
    	
    	Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		// resolveActivity returns null when no activity handles the power-usage screen; in that
		// case no click handler is attached and tapping the widget does nothing.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		if (info != null) {
		    views.setOnClickPendingIntent(R.id.battsLayout, pendingIntent);
		}  		
    	
    	// Update preferences
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Flag keyed by widget id, so updatePrefs runs only once per widget; commit writes
    	// synchronously, so the flag is stored before the rest of this call runs.
    	if (!prefs.getBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, false)) {
    		ConfigHelper.updatePrefs(context, appWidgetId, ConfigHelper.WidgetType.BATT_S);
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean(ConfigHelper.NEEDS_UPDATE+appWidgetId, true);
    		edit.commit();
		}
    	
		// Load up user color preferences
        String widgetcolor = ConfigHelper.loadColorPref(context, appWidgetId);
                
        // Pre-Honeycomb approach
        if (android.os.Build.VERSION.SDK_INT < 11) {
        
	        // Check if the rotated battery images have been generated
	        File file = new File(context.getFilesDir().getPath(), "batt_s_0"+"_"+widgetcolor+".png");
	        
	        // Only the first file for this colour is checked; generateRotatedImages writes files 0
	        // to 19 in that order.
	        if (!file.exists()) {
	        	// Generation ends by broadcasting BATT_WIDGET_UPDATE, so a second redraw follows;
	        	// this call still goes on and sets the URIs straight away.
	        	generateRotatedImages(context, widgetcolor);
	        }
	        
	        // Pull the rotated artwork into each part of the dial
	        for (int i = 0; i < 20; i++) {
	    			    			
	    			String imgname = "batt_s_"+i;
					// Looks up the view ids batt_s_0 to batt_s_19 by name; getIdentifier returns 0
					// if no view has that name.
					int viewId = context.getResources().getIdentifier(imgname, "id", context.getPackageName());
					
	    			File imgFile = new File(context.getFilesDir().getPath(), imgname+"_"+widgetcolor+".png");
	    			// The home screen loads each segment from this file URI in its own process,
	    			// which is why the files are written world-readable.
	    			Uri rotatedUri = Uri.fromFile(imgFile);
	    			views.setImageViewUri(viewId, rotatedUri);
	        		
	        }
        }
        
        // Events here are triggered when we get Honeycomb or above
        else {       	
        	// Every segment view gets the same unrotated drawable. A colour outside the seven
        	// listed sets no image and leaves the segments as the layout defines them.
        	for (int i = 0; i < 20; i++) {
    			String imgname = "batt_s_"+i;
				int viewId = context.getResources().getIdentifier(imgname, "id", context.getPackageName());
				
				if (widgetcolor.equals("Green")) {
					views.setImageViewResource(viewId, R.drawable.battery_green);
				}
				else if (widgetcolor.equals("Sea Green")) {
					views.setImageViewResource(viewId, R.drawable.battery_seagreen);
				}
				else if (widgetcolor.equals("Blue")) {
					views.setImageViewResource(viewId, R.drawable.battery_blue);
				}
				else if (widgetcolor.equals("Purple")) {
					views.setImageViewResource(viewId, R.drawable.battery_purple);
				}
				else if (widgetcolor.equals("Pink")) {
					views.setImageViewResource(viewId, R.drawable.battery_pink);
				}
				else if (widgetcolor.equals("Red")) {
					views.setImageViewResource(viewId, R.drawable.battery_red);
				}
				else if (widgetcolor.equals("Yellow")) {
					views.setImageViewResource(viewId, R.drawable.battery_yellow);
				}
        	}
        }
                
		// Battery charging image         		
        if (widgetcolor.equals("Green")) {
        	// As with the segments, an unmatched colour leaves the charge icon as the layout
        	// defines it.
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_green);
        }
        else if (widgetcolor.equals("Sea Green")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_seagreen);
        }
        else if (widgetcolor.equals("Blue")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_blue);
        }
        else if (widgetcolor.equals("Purple")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_purple);
        }
        else if (widgetcolor.equals("Pink")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_pink);
        }
        else if (widgetcolor.equals("Red")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_red);
        }
        else if (widgetcolor.equals("Yellow")) {
        	views.setImageViewResource(R.id.batt_s_charge, R.drawable.battery_lightning_yellow);
        }

        // Update the artwork to match the user preferences
        int backgroundId = ConfigHelper.loadBackgroundPref(context, appWidgetId);
        TypedArray bgImgRes = context.getResources().obtainTypedArray(R.array.array_widgetbg_drawables);
    	// The stored background preference is an index into the drawable array; getResourceId
    	// falls back to 0 when that index has no resource.
    	int backgroundResource = bgImgRes.getResourceId(backgroundId, 0);
    	// The TypedArray must be recycled once the id has been read; the id stays valid
    	// afterwards.
    	bgImgRes.recycle();
    	// The host calls setBackgroundResource by name on the root layout with this resource id.
    	views.setInt(R.id.battsLayout, "setBackgroundResource", backgroundResource);
    	
		String extraInformation = BattConfigureSmall.loadExtraPref(context, appWidgetId);
					
		// Three values are handled; any other value leaves the visibility of both the icon and the
		// text as the layout has them.
		if (extraInformation.equals("Battery Percentage")) {
			views.setViewVisibility(R.id.batt_s_charge, View.GONE);
			views.setViewVisibility(R.id.batt_s_percentage, View.VISIBLE);
			String widgetcolor2 = ConfigHelper.loadColor2Pref(context, appWidgetId);
			if (widgetcolor2.equals("White")) {
				views.setTextColor(R.id.batt_s_percentage, context.getResources().getColor(R.color.white));
			}
			else
				views.setTextColor(R.id.batt_s_percentage, context.getResources().getColor(R.color.black));				
			// The text shows the static level as read at the last tick; a level of 73 shows "73%".
			views.setTextViewText(R.id.batt_s_percentage, level+"%");					
		}
		else if (extraInformation.equals("Charging Icon")) {
			// The icon is shown whenever plugged is nonzero, whatever the power source.
			if (plugged == 0)
				views.setViewVisibility(R.id.batt_s_charge, View.GONE);
			else views.setViewVisibility(R.id.batt_s_charge, View.VISIBLE);
			views.setViewVisibility(R.id.batt_s_percentage, View.GONE);
		}
		else if (extraInformation.equals("Nothing")) {
			views.setViewVisibility(R.id.batt_s_charge, View.GONE);
			views.setViewVisibility(R.id.batt_s_percentage, View.GONE);
		}
    	    	
    	// Show/Hide the correct artwork to update the dial
    	if (level <= 95)
    		views.setViewVisibility(R.id.batt_s_1, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_1, View.VISIBLE);
    	
    	if (level <= 90)
    		views.setViewVisibility(R.id.batt_s_2, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_2, View.VISIBLE);
    	
    	if (level <= 85)
    		views.setViewVisibility(R.id.batt_s_3, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_3, View.VISIBLE);
    	
    	if (level <= 80)
    		views.setViewVisibility(R.id.batt_s_4, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_4, View.VISIBLE);
    	
    	if (level <= 75)
    		views.setViewVisibility(R.id.batt_s_5, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_5, View.VISIBLE);
    	
    	if (level <= 70)
    		views.setViewVisibility(R.id.batt_s_6, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_6, View.VISIBLE);
    	
    	if (level <= 65)
    		views.setViewVisibility(R.id.batt_s_7, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_7, View.VISIBLE);
    	
    	if (level <= 60)
    		views.setViewVisibility(R.id.batt_s_8, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_8, View.VISIBLE);
    	
    	if (level <= 55)
    		views.setViewVisibility(R.id.batt_s_9, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_9, View.VISIBLE);
    	
    	if (level <= 50)
    		views.setViewVisibility(R.id.batt_s_10, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_10, View.VISIBLE);
    	
    	if (level <= 45)
    		views.setViewVisibility(R.id.batt_s_11, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_11, View.VISIBLE);
    	
    	if (level <= 40)
    		views.setViewVisibility(R.id.batt_s_12, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_12, View.VISIBLE);
    	
    	if (level <= 35)
    		views.setViewVisibility(R.id.batt_s_13, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_13, View.VISIBLE);
    	
    	if (level <= 30)
    		views.setViewVisibility(R.id.batt_s_14, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_14, View.VISIBLE);
    	
    	if (level <= 25)
    		views.setViewVisibility(R.id.batt_s_15, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_15, View.VISIBLE);
    	
    	if (level <= 20)
    		views.setViewVisibility(R.id.batt_s_16, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_16, View.VISIBLE);
    	
    	if (level <= 15)
    		views.setViewVisibility(R.id.batt_s_17, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_17, View.VISIBLE);
    	
    	if (level <= 10)
    		views.setViewVisibility(R.id.batt_s_18, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_18, View.VISIBLE);
    	
    	if (level <= 5)
    		views.setViewVisibility(R.id.batt_s_19, View.GONE);
    	else
    		views.setViewVisibility(R.id.batt_s_19, View.VISIBLE);
         
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    	
        }
    
    // Catches intent to update artwork and charging status
    @Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled; only the custom tick is handled below.
		super.onReceive(context, intent);
		
		final String action = intent.getAction();

		if (action.equals(BATT_WIDGET_UPDATE)) {
			
			// Fetch the current charge status
			Intent battStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			plugged = battStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// EXTRA_LEVEL gives -1 when absent, which hides every segment except batt_s_0.
			level = battStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

			// Grab this class' component name
		    ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());

		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		    // get all ID'd instances of this widget provider type
		    int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(thisAppWidget);
		    
		    // The static fields are set before this loop, so every instance draws the same
		    // reading.
		    for (int appWidgetID : appWidgetIDs) {
		    	updateAppWidget(context, appWidgetManager, appWidgetID);
		    }
		    
		} 
	}
    
    private PendingIntent createBattTickIntent(Context context) {
    	Intent intent = new Intent(BATT_WIDGET_UPDATE);
    	// Request code 2 with FLAG_UPDATE_CURRENT; onDisabled builds an equal intent, so its
    	// cancel matches the alarm set here.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	return pendingIntent;
    }
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        
        // Set up so we can update when not otherwise active
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first tick fires now, then every 30000 ms. RTC does not wake the device, so ticks
        // due during sleep are delivered once it wakes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                30000, createBattTickIntent(context));

    }
    
    @SuppressLint("WorldReadableFiles")
	public static void generateRotatedImages(Context context, String widgetcolor) {
    	
		// load image from resources
		Bitmap bmp;	
			
		// Unlike updateAppWidget, any colour outside the first six falls back to the yellow
		// artwork here.
		if (widgetcolor.equals("Green"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_green);
		else if (widgetcolor.equals("Sea Green"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_seagreen);
		else if (widgetcolor.equals("Blue"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_blue);
		else if (widgetcolor.equals("Purple"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_purple);	
		else if (widgetcolor.equals("Pink"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_pink);
		else if (widgetcolor.equals("Red"))
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_red);
		else
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_yellow);
		
		// setup the paint object
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// setup the matrix object
		Matrix m = new Matrix();
		float scaleFactor;
		// Medium-density screens draw at the original size; every other density scales by 1.2.
		if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)
			scaleFactor = 1f;
		else scaleFactor = 1.2f;
		
		// rotate the image in 18 degree steps, starting at -8 degrees, and create 20 rotated images
		for (int i = 0; i < 20; i++)
		{
			String imgName = "batt_s_"+i;
			// Segment i is rotated by i*18-8 degrees about the bitmap centre: i=0 gives -8, i=1
			// gives 10, i=19 gives 334. Twenty steps of 18 degrees cover the full 360.
			m.setRotate(i*18-8, bmp.getWidth() / 2, bmp.getHeight() / 2);
			// The scale is applied after the rotation, around the same centre. The output bitmap
			// keeps the source size, so anything scaled beyond its edges is cropped.
			m.postScale(scaleFactor, scaleFactor, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
			
			// ARGB_8888 starts fully transparent, so only the rotated artwork shows.
			Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(newBmp);
			c.drawBitmap(bmp, m, paint);
			
			FileOutputStream fos;
			try {
				// The file name batt_s_<i>_<colour>.png matches the name updateAppWidget reads.
				// PNG is lossless, so the quality value of 100 has no effect.
				fos = context.openFileOutput(imgName+"_"+widgetcolor+".png", Context.MODE_WORLD_READABLE);
				newBmp.compress(Bitmap.CompressFormat.PNG, 100, fos); 
				fos.close();
			} catch (FileNotFoundException e) {
				// No redraw request after a failed write: the redraw would find the file missing
				// and write again at once. The next tick tries again.
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// Clears the rotation and scale before the next segment builds its own.
			m.reset();
		}
		
		// Ask the widgets to redraw with the newly generated images
		Intent intent = new Intent(BATT_WIDGET_UPDATE);
		// The broadcast reaches onReceive, which reads the battery again and redraws every
		// instance with the new files.
		context.sendBroadcast(intent);
	}

    @Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Stops the 30-second ticks once the last widget of this provider is removed.
		alarmManager.cancel(createBattTickIntent(context));
    }
}
